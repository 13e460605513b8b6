package cz.talretro.vo;

/**
 * Kratky popis zaznamu pro naseptavani: id a titulek.
 */
public class WSVoShortCut {

    private final int id;
    private final String title;

    /**
     * @param id id zaznamu
     * @param title titulek zaznamu
     */
    public WSVoShortCut(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Example: id 12 and title "Praha" give "12: Praha". A null title gives "12: null".
        return id + ": " + title;
    }
}
