/*
 * Holds the settings of one HDFS writer, with defaults in the field initializers, and turns user
 * strings into typed values. Sizes with K, M or G suffixes become bytes, periods with ms, s, m or
 * h suffixes become milliseconds, codec class names become CompressionCodec instances, and type
 * names become SequenceFile.CompressionType. TemplateNameMapper objects are built on demand, so
 * each instantiate call parses the template currently set.
 */
package oracle.goldengate.handler.hdfs;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.file.CodecFactory;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all properties for an instance of an HDFS writer.
 */
public class HDFSWriterProperties {
	private static final Logger logger = LoggerFactory.getLogger(HDFSWriterProperties.class);
	
	private String hdfsSchemaFilePath = null;
	/**
	 * 1 GiB; the product is computed in int, and 1073741824 still fits below the int maximum.
	 */
	private long maxFileSize = 1 * 1024 * 1024 * 1024;
	private final long defaultFileSize = 1 * 1024 * 1024 * 1024;
	/**
	 * -1 is the unset value, the same one parseTimePeriodMilli returns for an empty or non-numeric
	 * string.
	 */
	private long fileRollInterval = -1;
	private long inactivityRollInterval = -1;
	private boolean partitionByTable = true;
	private boolean rollOnMetadataChange = true;
	private CodecFactory compressionCodec;
	/**
	 * Passed together with compressionType when a SequenceFile writer is created; with the default
	 * NONE type, records are written uncompressed.
	 */
	private CompressionCodec hdfsCompressionCodec = new DefaultCodec();
	private SequenceFile.CompressionType compressionType = SequenceFile.CompressionType.NONE;
	private HDFSFileTypes hdfsFileType = HDFSFileTypes.TextFile;
	private boolean openNextFileAtRoll = false;
	private String fileNameTemplate = "${fullyQualifiedTableName}_${groupName}_${currentTimestamp}.txt";
	private String pathTemplate = "/ogg/${toLowerCase[${fullyQualifiedTableName}]}";
	private boolean useHsync = false;
	
	
	public HDFSWriterProperties() {
		// Avro output defaults to the uncompressed null codec.
		compressionCodec = CodecFactory.nullCodec();
	}

	public void setSchemaFilePath(String path) {
		hdfsSchemaFilePath = path;
	}
	
	public String getSchemaFilePath() {
		return(hdfsSchemaFilePath);
	}
	
	public void setMaxFileSize(String size) {
		parseMaxFileSize(size);
	}
	
	public long getMaxFileSize() {
		return(maxFileSize);
	}
	
	public void setFileRollInterval(String interval) {
		fileRollInterval = parseTimePeriodMilli(interval);		
	}
	
	public long getFileRollInterval() {
		return(fileRollInterval);
	}
	
	public void setInactivityRollInterval(String interval) {
		inactivityRollInterval = parseTimePeriodMilli(interval);
	}
	
	public long getInactivityRollInterval() {
		return(inactivityRollInterval);
	}
	
	public void setPartitionByTable(boolean pbt) {
		partitionByTable = pbt;
	}
	
	public boolean getPartitionByTable() {
		return(partitionByTable);
	}
	
	public void setRollOnMetadataChange(boolean rollOnChange) {
		rollOnMetadataChange = rollOnChange;
	}
	
	public boolean getRollOnMetadataChange() {
		return(rollOnMetadataChange);
	}
	
	public void setCompressionCodec(String cc) {
		// Accepts Avro codec names; CodecFactory.fromString throws for an unknown name.
		compressionCodec = CodecFactory.fromString(cc);
	}
	
	public CompressionCodec getHdfsCompressionCodec() {
		return(hdfsCompressionCodec);
	}

	public void setHdfsCompressionCodec(String hdfsCompressionCodec) {
		try {
			// Loads the class by name and instantiates it with a null Configuration; a missing
			// class, or one that is not a CompressionCodec, becomes a ConfigException.
			this.hdfsCompressionCodec = (CompressionCodec) ReflectionUtils.newInstance(Class.forName(hdfsCompressionCodec), null);
		} catch (Exception e) {
			logger.error("Invalid HDFS compression codec." + hdfsCompressionCodec, e);
			throw new ConfigException("Invalid HDFS compression codec." + hdfsCompressionCodec, e);
		}
	}

	public SequenceFile.CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(String compressionType) {
		// Case-insensitive, so "block" maps to BLOCK; an unknown name makes valueOf throw
		// IllegalArgumentException.
		this.compressionType = SequenceFile.CompressionType.valueOf(compressionType.toUpperCase());
	}

	public HDFSFileTypes getHdfsFileType() {
		return hdfsFileType;
	}

	public void setHdfsFileType(HDFSFileTypes hdfsFileType) {
		this.hdfsFileType = hdfsFileType;
	}

	public CodecFactory getCompressionCodec() {
		return(compressionCodec);
	}
	
	public void setOpenNextFileAtRoll(boolean create) {
		openNextFileAtRoll = create;
	}
	
	public boolean getOpenNextFileAtRoll() {
		return(openNextFileAtRoll);
	}
	
	public void setFileNameMappingTemplate(String fnmt) {
		fileNameTemplate = fnmt;
	}
	
	public String getFileNameMappingTemplate() {
		return(fileNameTemplate);
	}
	
	public TemplateNameMapper instantiateFileNameMapping() {
		TemplateNameMapper fileNameMapper = new TemplateNameMapper();
		fileNameMapper.parseTemplate(fileNameTemplate);

		return(fileNameMapper);
	}
	
	public void setPathMappingTemplate(String pmt) {
		pathTemplate = pmt;
	}
	
	public String getPathMappingTemplate() {
		return(pathTemplate);
	}
	
	public TemplateNameMapper instantiatePathMapping() {
		TemplateNameMapper pathMapper = new TemplateNameMapper();
		pathMapper.parseTemplate(pathTemplate);

		return(pathMapper);
	}

	public void setHsync(boolean hsync) {
		useHsync = hsync;
	}

	public boolean getHsync() {
		return useHsync;
	}


	private void parseMaxFileSize(String str) {
		// Blank input keeps the 1 GiB default.
		str = str.trim();
		if (str.isEmpty()) {
			this.maxFileSize = defaultFileSize;
			return;
		}

		/* Find the first non-numeric character */
		int i;
		// Finds the leading run of digits and dots; the rest of the string is only searched for a
		// unit letter.
		for (i = 0; i < str.length(); i++) {
			if ( ! (Character.isDigit(str.charAt(i)) || str.charAt(i) == '.')) {
				break;
			}
		}

		String numStr = str.substring(0, i);
		// Input with no leading number, such as "G", also falls back to the default.
		if (numStr.isEmpty()) {
			this.maxFileSize = defaultFileSize;
			return;
		}
		// Several dots, as in "1.2.3", make parseDouble throw NumberFormatException.
		double sizeDbl = Double.parseDouble(numStr);

		/* G or g */
		if ((str.indexOf('g') > -1) || (str.indexOf('G') > -1)) {
			this.maxFileSize = (long)(sizeDbl * 1024 * 1024 * 1024);
		}
		/* M or m */
		else if ((str.indexOf('m') > -1) || (str.indexOf('M') > -1)) {
			this.maxFileSize = (long)(sizeDbl * 1024 * 1024);
		}
		/* K or k */
		else if ((str.indexOf('k') > -1) || (str.indexOf('K') > -1)) {
			this.maxFileSize = (long)(sizeDbl * 1024);
		}
		else {
			this.maxFileSize = (long)sizeDbl;
		}
	}

	public long parseTimePeriodMilli(String str) {
		long millis = -1;
		// There is no trim here, so a leading space leaves the number empty and the result is -1.
		if (str.isEmpty()) {
			return(millis);
		}

		/* Find the first non-numeric character */
		int i;
		for (i = 0; i < str.length(); i++) {
			if ( ! (Character.isDigit(str.charAt(i)) || str.charAt(i) == '.')) {
				break;
			}
		}

		String numStr = str.substring(0, i);
		if (numStr.isEmpty()) {
			return(millis);
		}
		double sizeDbl = Double.parseDouble(numStr);

		// "ms" is tested before the single letters so it is not read as minutes; only all-lower or
		// all-upper matches, so "Ms" falls through to minutes. Examples: "500ms" gives 500, "30s"
		// gives 30000, "10m" gives 600000, "2h" gives 7200000.
		if ((str.indexOf("ms") > -1) || (str.indexOf("MS") > -1)) {
			millis = (long)sizeDbl;
		}
		/* H or h */
		else if ((str.indexOf('h') > -1) || (str.indexOf('H') > -1)) {
			millis = (long)(sizeDbl * 60 * 60 * 1000);
		}
		/* M or m */
		else if ((str.indexOf('m') > -1) || (str.indexOf('M') > -1)) {
			millis = (long)(sizeDbl * 60 * 1000);
		}
		/* S or s */
		else if ((str.indexOf('s') > -1) || (str.indexOf('S') > -1)) {
			millis = (long)(sizeDbl * 1000);
		}
		else {
			millis = (long)sizeDbl;
		}

		return(millis);
	}
}
