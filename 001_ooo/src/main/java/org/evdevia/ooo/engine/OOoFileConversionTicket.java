/*
 * Carries the request for one conversion job: the source file, the target file and its type, a
 * display name, and two flags saying whether the engine deletes the source after processing and
 * the target during cleanup. TargetFileType pairs each supported extension with its MIME type, and
 * fromExtension maps an extension given as text back to a constant.
 */
package org.evdevia.ooo.engine;

/**
 * Asks for the OpenDocument file oooFileName to be converted into targetFileName.
 */
public class OOoFileConversionTicket extends OOoFileTicket {

	/**
	 * The types LibreOffice converts a text document or a spreadsheet to.
	 */
	public enum TargetFileType {
		PDF("pdf", "application/pdf"),
		ODT("odt", "application/vnd.oasis.opendocument.text"),
		ODS("ods", "application/vnd.oasis.opendocument.spreadsheet"),
		DOC("doc", "application/msword"),
		DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
		RTF("rtf", "application/rtf"),
		XLS("xls", "application/vnd.ms-excel"),
		XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
		CSV("csv", "text/csv"),
		HTML("html", "text/html");

		private final String extension;
		private final String mimeType;

		private TargetFileType(String extension, String mimeType) {
			this.extension = extension;
			this.mimeType = mimeType;
		}

		/**
		 * Matches ignoring case, so "PDF" and "pdf" both give PDF; a null or unlisted extension
		 * matches no constant and ends in IllegalArgumentException rather than a null result.
		 */
		public static TargetFileType fromExtension(String extension) {
			for (TargetFileType type : values()) {
				if (type.extension.equalsIgnoreCase(extension))
					return type;
			}
			throw new IllegalArgumentException("Unknown target file type [" + extension + "].");
		}

		/**
		 * The engine passes this value unchanged to LibreOffice's --convert-to option and also
		 * uses it to build the name of the file LibreOffice writes.
		 */
		public String toExtension() {
			return extension;
		}

		public String toMimeType() {
			return mimeType;
		}
	}

	private String oooFileName;
	private String targetFileName;
	private String targetPrettyName;
	private TargetFileType targetFileType;
	/**
	 * When false, the engine deletes the source after processing, on failure as well as success,
	 * except when source and target are the same file.
	 */
	private boolean keepOOoFile;
	/**
	 * When false, the target file is deleted once the finished ticket has stayed CLOSEDOK or
	 * FAILED for the engine's keepTime.
	 */
	private boolean keepTargetFile;

	public String getOooFileName() {
		return oooFileName;
	}

	public void setOooFileName(String oooFileName) {
		this.oooFileName = oooFileName;
	}

	public String getTargetFileName() {
		return targetFileName;
	}

	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}

	public String getTargetPrettyName() {
		return targetPrettyName;
	}

	public void setTargetPrettyName(String targetPrettyName) {
		this.targetPrettyName = targetPrettyName;
	}

	public TargetFileType getTargetFileType() {
		return targetFileType;
	}

	public void setTargetFileType(TargetFileType targetFileType) {
		this.targetFileType = targetFileType;
	}

	public boolean isKeepOOoFile() {
		return keepOOoFile;
	}

	public void setKeepOOoFile(boolean keepOOoFile) {
		this.keepOOoFile = keepOOoFile;
	}

	public boolean isKeepTargetFile() {
		return keepTargetFile;
	}

	public void setKeepTargetFile(boolean keepTargetFile) {
		this.keepTargetFile = keepTargetFile;
	}
}
