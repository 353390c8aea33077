package org.evdevia.tapestry.tools.maven;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Goal which merges the Gettext keys of the .pot file into
 * the .po files.
 *
 * @goal msgmerge
 *
 */
public class MsgMergeMojo extends AbstractMojo {
	/**
	 * The name of the .pot file.
	 *
	 * @parameter
	 * @required
	 */
	private String keysFile;

	/**
	 * The directory where the key file and the .po files are kept.
	 * 
	 * @parameter expression="${basedir}/po"
	 * @required
	 */
	private File poDirectory;

	/**
	 * The msgmerge command to use.
	 *
	 * @parameter default-value="msgmerge"
	 */
	private String msgmergeCmd;

	/**
	 * Runs msgmerge -U, which updates the .po file in place with the keys from the .pot file.
	 */
	private void executeFile(File poFile) throws MojoExecutionException, MojoFailureException {
		Process msgmerge_process = null;
		try {
			final ArrayList<String> msgmerge_args = new ArrayList<String>();
			msgmerge_args.add(msgmergeCmd);
			msgmerge_args.add("-U");
			msgmerge_args.add(poFile.getAbsolutePath());
			File potFile = new File(poDirectory, keysFile);
			msgmerge_args.add(potFile.getAbsolutePath());

			final ProcessBuilder msgmerge_builder = new ProcessBuilder(msgmerge_args);
			// msgmerge's messages go to the build's output, so a full pipe never blocks it.
			msgmerge_builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
			final StringBuffer sb = new StringBuffer();
			sb.append("Starting [");
			for (int j = 0; j < msgmerge_args.size(); j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(msgmerge_args.get(j));
			}
			sb.append("].");
			getLog().info(sb);
			msgmerge_process = msgmerge_builder.start();
			msgmerge_process.getOutputStream().close();
			int result = msgmerge_process.waitFor();
			msgmerge_process = null;
			if (result != 0) {
				throw new MojoExecutionException("The msgmerge process returned a non-zero exit value [" + result + "]");
			}
		} catch (IOException e) {
			throw new MojoExecutionException("I/O processing file [" + poFile + "]", e);
		} catch (InterruptedException e) {
			throw new MojoExecutionException("Interrupt processing file [" + poFile+ "]", e);
		} finally {
			if (msgmerge_process != null) {
				msgmerge_process.destroy();
			}
		}
	}

	public void execute() throws MojoExecutionException, MojoFailureException {
		// Only the top level of poDirectory is searched. The .pot file does not end in ".po" and
		// is skipped.
		File[] poFiles = poDirectory.listFiles();
		if (poFiles == null)
			throw new MojoExecutionException("po directory [" + poDirectory + "] is not a directory.");
		for (int i = 0; i < poFiles.length; ++i) {
			if (poFiles[i].getName().endsWith(".po")) {
				// A failing file throws, so files after it are not merged.
				executeFile(poFiles[i]);
			}
		}
	}
}
