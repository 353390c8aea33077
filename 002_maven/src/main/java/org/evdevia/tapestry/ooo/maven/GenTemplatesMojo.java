/*
 * Mirrors a directory tree of .odt and .ods files into a target tree of .xml templates. execute
 * starts a recursive walk that creates target directories, skips names starting with a dot and
 * passes each matching file to the single-file converter. That converter skips up-to-date targets,
 * otherwise runs OdtTemplate read, hint replacement and write in that order, rethrowing I/O and
 * transformer errors as MojoExecutionException.
 */
package org.evdevia.tapestry.ooo.maven;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Goal converting OpenOffice.org files to Tapestry templates.
 * 
 * @goal gentemplates
 *
 */
public class GenTemplatesMojo extends AbstractMojo  {
	/**
	 * The directory with the .odt and .ods files.
	 *
	 * @parameter
	 * @required
	 */
	private File oooDirectory;
	
	/**
	 * The directory where the templates are written.
	 *
	 * @parameter
	 * @required
	 */
	private File pageDirectory;
	
	
	private void ooo2JWCFile(File from_file, File to_file) throws MojoExecutionException {
		getLog().debug("ooo2JWCFile(File " + from_file.getPath() + ", "
				+ "File " + to_file.getPath() + "): called");
		// Only a strictly newer target is skipped; equal timestamps or a missing target cause
		// conversion.
		if ((to_file.exists()) && (to_file.lastModified() > from_file.lastModified())) {
			getLog().debug("ooo2JWCFile(File " + from_file.getPath() + ", "
					+ "File " + to_file.getPath() + "): target file is newer, skipping source file");
		} else {
			getLog().info("Converting " + from_file.getPath());
			try {
				OdtTemplate tmpl = new OdtTemplate(getLog());
				tmpl.readTemplate(from_file);
				tmpl.replaceHints();
				
				tmpl.writeTemplate(to_file);
			} catch (IOException e) {
				throw new MojoExecutionException("I/O error processing OOo file [" + from_file + "]", e);
			} catch (TransformerException e) {
				throw new MojoExecutionException("XML transformer failed processing OOo file [" + from_file + "]", e);
			}
		}
	}
	
	private void ooo2JWCFiles(File from_dir, File to_dir) throws MojoExecutionException {
		getLog().debug("ooo2JWCFiles(File " + from_dir.getPath() + ", "
				+ "File " + to_dir.getPath() + "): called");
		if (!to_dir.exists()) {
			// The mkdirs result is not checked, so a failure surfaces later as a write error.
			to_dir.mkdirs();
		}
		// listFiles yields null when from_dir is missing or not a readable directory, for example
		// a wrong oooDirectory.
		File[] direntries = from_dir.listFiles(); 
		if (direntries == null)
			throw new MojoExecutionException("Cannot read the directory [" + from_dir + "].");
		for (File direntry : direntries) {
			if (direntry.getName().startsWith(".")) {
				// hidden entries are skipped
			} else if (direntry.isDirectory()) {
				File to_subdir = new File(to_dir.getPath() + File.separator + direntry.getName());
				// Recursing with a same-named target subdirectory keeps relative paths identical
				// in both trees.
				ooo2JWCFiles(direntry, to_subdir);
			} else {
				String lname = direntry.getName().toLowerCase(); 
				if (lname.endsWith(".odt") || lname.endsWith(".ods")) {
					// Both extensions are four characters, so cutting l - 4 turns "Report.ODS"
					// into "Report.xml", keeping the stem's case.
					int l = direntry.getName().length();
					File to_file = new File(to_dir.getPath() + File.separator +
							direntry.getName().substring(0, l - 4) + ".xml");
					ooo2JWCFile(direntry, to_file);
				}
			}
		}
	}


	public void execute() throws MojoExecutionException, MojoFailureException {
		ooo2JWCFiles(oooDirectory, pageDirectory);
	}

}
