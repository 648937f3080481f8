/*
 * One entry in the server list: its group, display name, flag key, domain, and enabled, favorite,
 * group and expanded flags.
 */
package zone.trust.vpn;

public class ServerRowItem {
    public String Group;
    public String Name;
    public String Flag;
    public String Domain;
    public boolean isFeatured;
    public boolean isEnabled;
    public boolean isSystemFav;
    public boolean isGroup;
    public boolean isExpanded;
    public boolean isFav;


    /**
     * Copies every field one by one. The String fields share references with the source, and the
     * booleans are copied by value.
     */
    public ServerRowItem duplicate() {
        ServerRowItem copy = new ServerRowItem();
        copy.Group = this.Group;
        copy.Name = this.Name;
        copy.Flag = this.Flag;
        copy.Domain = this.Domain;
        copy.isEnabled = this.isEnabled;
        copy.isGroup = this.isGroup;
        copy.isFeatured = this.isFeatured;
        copy.isExpanded = this.isExpanded;
        copy.isSystemFav = this.isSystemFav;
        copy.isFav = this.isFav;
        return copy;
    }
}
