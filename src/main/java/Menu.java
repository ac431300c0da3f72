/**
 * Holds a list's labels and the highlighted index, starting at zero.
 */
public final class Menu
{
    public String[] items;
    public int selectedIndex;
    
    public Menu(final String[] items) {
        this.items = items;
        this.selectedIndex = 0;
    }
}
