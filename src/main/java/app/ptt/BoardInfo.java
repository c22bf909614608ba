package app.ptt;

/**
 * One board of the site's board list: its name, its title line and its number of readers.
 */
public class BoardInfo {
    private final String name;
    private final String description;
    private final String hito;

    public BoardInfo(String name, String description, String hito) {
        this.name = name;
        this.description = description;
        this.hito = hito;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHito() {
        return hito;
    }
}
