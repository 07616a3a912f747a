/**
 * Patches the file at path (a file:// URL), or every JAR and ZIP file in it when it ends in "/".
 */
final class PatchTask {

	private String path;

	/**
	 * How many files were rewritten.
	 */
	int fileCount;

	PatchTask(String path) {
		this.path = path;
	}

	final void start() {
		new SuccessAlertThread(this).start();
	}

	final void process() {
		if (!path.endsWith("/")) {
			patch(path);
			return;
		}
		try {
			// FileBrowser takes the folder without "file://".
			FileSystem folder = new FileBrowser(path.substring(7));
			String[] names;
			try {
				names = folder.list();
			} finally {
				folder.close();
			}
			for (int i = 0; i < names.length; i++) {
				// The comparison is in lower case, so ".JAR" matches too. The URL keeps the name
				// as listed.
				String name = names[i].toLowerCase();
				if (name.endsWith(".jar") || name.endsWith(".zip")) {
					patch(new StringBuffer(path).append(names[i]).toString());
				}
			}
		} catch (Exception e) {
			// A folder that cannot be listed patches nothing.
		}
	}

	private void patch(String url) {
		// Only files for which replaceInFile returns true are counted.
		if (FileModder.replaceInFile(url, Resources.oldProfile, Resources.newProfile)) {
			fileCount++;
		}
	}
}
