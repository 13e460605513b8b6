package cz.talretro.service.addons.dto;

/**
 * Partner of the addon store whose integration runs its addons.
 */
public class PartnerDto {

    /**
     * The id is boxed, so it stays null until it is set; code comparing partner ids must allow for
     * null.
     */
    private Integer id;
    private String name;
    private String registerUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return URL template the company calls once to register with the partner's integration
     */
    public String getRegisterUrl() {
        return registerUrl;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }
}
