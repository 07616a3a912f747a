/**
 * A screen that can be shown again, such as the one a help form returns to.
 */
public interface Screen {
	/**
	 * AboutForm does this by making itself the current displayable.
	 */
	void show();
}
