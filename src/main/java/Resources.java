final class Resources {

	/**
	 * AboutForm's switch depends on this order.
	 */
	static final String[] menuItems = { "Файлы", "Помощь", "Выход" };

	/**
	 * The profile patch: a MIDP 2.0 phone refuses a suite that asks for MIDP 2.1.
	 */
	static final String oldProfile = "MIDP-2.1";

	static final String newProfile = "MIDP-2.0";
}
