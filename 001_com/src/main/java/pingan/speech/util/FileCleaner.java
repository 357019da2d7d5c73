/*
 * Configured through its setters before run. With no folder set, or a folder that cannot be
 * listed, it does nothing; folders inside it are skipped.
 */
package pingan.speech.util;

import java.io.File;

/**
 * Deletes the files of a folder: only those whose name contains the tag if one is set, and only
 * those older than the expiry if one is set.
 */
public class FileCleaner implements Runnable {
	private String srcDir;
	private long expireMillis = 0;
	private String likeTag;

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	public void setExpireMillis(long expireMillis) {
		this.expireMillis = expireMillis;
	}

	public void setLikeTag(String likeTag) {
		this.likeTag = likeTag;
	}

	@Override
	public void run() {
		if (srcDir == null) {
			return;
		}
		File[] files = new File(srcDir).listFiles();
		if (files == null) {
			return;
		}
		// now is read once, so every file is measured against the same instant.
		long now = System.currentTimeMillis();
		for (File f : files) {
			if (!f.isFile()) {
				continue;
			}
			if (likeTag != null && !f.getName().contains(likeTag)) {
				continue;
			}
			// Example: an expiry of 86400000 ms keeps a file modified an hour ago and deletes one
			// two days old; an expiry of 0 turns the age check off.
			if (expireMillis > 0 && now - f.lastModified() < expireMillis) {
				continue;
			}
			f.delete();
		}
	}
}
