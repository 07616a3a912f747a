final class Navigator {

	/**
	 * Назад on the file form leads to the main menu.
	 */
	static void back() {
		showMenu();
	}

	/**
	 * The menu is reached through SplashCanvas.showMain, as the tests reach it too.
	 */
	static void showMenu() {
		SplashCanvas.showMain();
	}
}
