package cz.talretro.service.activiti;

/**
 * Nastaveni vyrazu, ktere vyhodnocuji procesy workflow: kde vyrazy bezi.
 */
public final class FlexiBeeExpression {

    /** Vyrazy se vyhodnocuji v desktopove aplikaci; REST aplikace workflow serveru nastavuje false. */
    public static boolean isDesktop = true;

    /**
     * Holds only a static setting, so no instances are made.
     */
    private FlexiBeeExpression() {
    }
}
