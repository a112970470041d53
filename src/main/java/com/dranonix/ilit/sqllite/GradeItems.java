/*
 * Holds one content item's catalogue and download record as plain fields, and fills them from a
 * JSON object by reflection. parseME walks every declared field and copies the JSON value whose
 * key equals the field name exactly, converting it by the field's Java type. JSON keys must
 * therefore match names such as IS_VIDEO_DOWNLOADED or JSONZipfilename character for character.
 * Keys absent from the JSON leave the current value, so unless set, string fields stay empty,
 * numbers stay zero and flags stay false. The remaining methods are plain accessors, and several
 * of them are named differently from the field they touch.
 */
package com.dranonix.ilit.sqllite;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class GradeItems {

	/**
	 * Every String field except itemType starts empty rather than null, so getters on an unset
	 * item return "" instead of null.
	 */
	private String serviceitemid = "";
	private String gradeCode = "";
	private String gradeVersionNumber = "";
	private String itemID = "";
	/**
	 * Unlike the other strings, itemType has no initialiser and stays null until it is set or
	 * parsed.
	 */
	private String itemType;
	private String productCode = "";
	private String mediaVideoZipfilename = "";
	private String isSameGrade = "";
	private String isExtraPractice = "";
	private String productGradeId = "";
	/**
	 * These download flags are filled by parseME from a JSON string, not a JSON boolean; see the
	 * boolean branch there for which values count as true.
	 */
	private boolean IS_VIDEO_DOWNLOADED = false;
	private String mediaImageZipfilename = "";
	private boolean IS_IMAGE_DOWNLOADED = false;
	private int itemOrderNumber = 0;
	private int unitNumber = 0;
	private boolean itemGradable = false;
	private String itemSubType = "";
	private String itemDisplayName = "";
	private int dayNumber = 0;
	private String mediaAudioZipfilename = "";
	private boolean IS_AUDIO_DOWNLOADED = false;
	private String JSONZipfilename = "";
	private boolean IS_JSON_DOWNLOADED = false;
	private int weekNumber = 0;
	/**
	 * Zip sizes are kept as strings exactly as received, and nothing in this class parses them
	 * into numbers.
	 */
	private String mediaImageZipfilesize = "";
	private String itemRevID = "";
	private String mediaVideoZipfilesize = "";
	private String subject = "";
	private String JSONZipfilesize = "";
	private String lessonratabookitemID = "";
	private String level = "";
	private String mediaAudioZipfilesize = "";
	private String maxScore = "";
	private String isDeleted = "";
	private String contentdownloadeddate = "";
	private String targetGradeCode = "";
	private String category = "";

	public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getContentdownloadeddate() {
		return contentdownloadeddate;
	}

	public void setContentdownloadeddate(String contentdownloadeddate) {
		this.contentdownloadeddate = contentdownloadeddate;
	}

	public void setGradeCode(String gradeCode) {
		this.gradeCode = gradeCode;
	}

	public String getGradeCode() {
		return gradeCode;
	}

	public void setGradeVersionNumber(String gradeVersionNumber) {
		this.gradeVersionNumber = gradeVersionNumber;
	}

	public String getGradeVersionNumber() {
		return gradeVersionNumber;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public String getItemID() {
		return itemID;
	}

	public void setMediaVideoZipfilename(String mediaVideoZipfilename) {
		this.mediaVideoZipfilename = mediaVideoZipfilename;
	}

	public String getMediaVideoZipfilename() {
		return mediaVideoZipfilename;
	}

	/**
	 * This setter and getter are named differently from the field, but parseME works from field
	 * names, so the JSON key must still be IS_VIDEO_DOWNLOADED.
	 */
	public void setVideoZipDownload(boolean IS_VIDEO_DOWNLOADED) {
		this.IS_VIDEO_DOWNLOADED = IS_VIDEO_DOWNLOADED;
	}

	public boolean IS_VIDEO_DOWNLOADED() {
		return IS_VIDEO_DOWNLOADED;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getItemType() {
		return itemType;
	}

	public void setMediaImageZipfilename(String mediaImageZipfilename) {
		this.mediaImageZipfilename = mediaImageZipfilename;
	}

	public String getMediaImageZipfilename() {
		return mediaImageZipfilename;
	}

	public void setImagesZipDownload(boolean IS_IMAGE_DOWNLOADED) {
		this.IS_IMAGE_DOWNLOADED = IS_IMAGE_DOWNLOADED;
	}

	public boolean IS_IMAGE_DOWNLOADED() {
		return IS_IMAGE_DOWNLOADED;
	}

	public void setItemOrderNumber(int itemOrderNumber) {
		this.itemOrderNumber = itemOrderNumber;
	}

	public int getItemOrderNumber() {
		return itemOrderNumber;
	}

	public void setUnitNumber(int unitNumber) {
		this.unitNumber = unitNumber;
	}

	public int getUnitNumber() {
		return unitNumber;
	}

	public void setItemGradable(boolean itemGradable) {
		this.itemGradable = itemGradable;
	}

	public boolean isItemGradable() {
		return itemGradable;
	}

	public void setItemSubType(String itemSubType) {
		this.itemSubType = itemSubType;
	}

	public String getItemSubType() {
		return itemSubType;
	}

	public void setItemDisplayName(String itemDisplayName) {
		this.itemDisplayName = itemDisplayName;
	}

	public String getItemDisplayName() {
		return itemDisplayName;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setMediaAudioZipfilename(String mediaAudioZipfilename) {
		this.mediaAudioZipfilename = mediaAudioZipfilename;
	}

	public String getMediaAudioZipfilename() {
		return mediaAudioZipfilename;
	}

	public void setAudioZipDownload(boolean IS_AUDIO_DOWNLOADED) {
		this.IS_AUDIO_DOWNLOADED = IS_AUDIO_DOWNLOADED;
	}

	public boolean IS_AUDIO_DOWNLOADED() {
		return IS_AUDIO_DOWNLOADED;
	}

	public void setJSONZipfilename(String JSONZipfilename) {
		this.JSONZipfilename = JSONZipfilename;
	}

	public String getJSONZipfilename() {
		return JSONZipfilename;
	}

	public void setJSONZipDownload(boolean IS_JSON_DOWNLOADED) {
		this.IS_JSON_DOWNLOADED = IS_JSON_DOWNLOADED;
	}

	public boolean IS_JSON_DOWNLOADED() {
		return IS_JSON_DOWNLOADED;
	}

	public void setWeekNumber(int weekNumber) {
		this.weekNumber = weekNumber;
	}

	public int getWeekNumber() {
		return weekNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getIsSameGrade() {
		return isSameGrade;
	}

	public void setIsSameGrade(String isSameGrade) {
		this.isSameGrade = isSameGrade;
	}

	public String getIsExtraPractice() {
		return isExtraPractice;
	}

	public void setIsExtraPractice(String isExtraPractice) {
		this.isExtraPractice = isExtraPractice;
	}

	public String getMediaImageZipfilesize() {
		return mediaImageZipfilesize;
	}

	public void setMediaImageZipfilesize(String mediaImageZipfilesize) {
		this.mediaImageZipfilesize = mediaImageZipfilesize;
	}

	public String getItemRevID() {
		return itemRevID;
	}

	public void setItemRevID(String itemRevID) {
		this.itemRevID = itemRevID;
	}

	public String getMediaVideoZipfilesize() {
		return mediaVideoZipfilesize;
	}

	public void setMediaVideoZipfilesize(String mediaVideoZipfilesize) {
		this.mediaVideoZipfilesize = mediaVideoZipfilesize;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getJSONZipfilesize() {
		return JSONZipfilesize;
	}

	public void setJSONZipfilesize(String jSONZipfilesize) {
		JSONZipfilesize = jSONZipfilesize;
	}

	public String getLessonratabookitemID() {
		return lessonratabookitemID;
	}

	public void setLessonratabookitemID(String lessonratabookitemID) {
		this.lessonratabookitemID = lessonratabookitemID;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getMediaAudioZipfilesize() {
		return mediaAudioZipfilesize;
	}

	public void setMediaAudioZipfilesize(String mediaAudioZipfilesize) {
		this.mediaAudioZipfilesize = mediaAudioZipfilesize;
	}

	public String getMaxScore() {
		return maxScore;
	}

	public void setMaxScore(String maxScore) {
		this.maxScore = maxScore;
	}

	/**
	 * Overwrites fields of this instance in place and returns this, so the call can be chained
	 * onto a new GradeItems(). A field whose key is missing keeps its prior value, so parsing into
	 * an already filled object merges rather than resets. The order of the declared fields does
	 * not matter because each field is handled on its own.
	 */
	public GradeItems parseME(JSONObject response) throws JSONException {

		Field[] fields = GradeItems.class.getDeclaredFields();

		for (Field fld : fields) {
			// The fields are private, so access must be opened before set can write them; a
			// reflection failure is printed and only that field is skipped.
			fld.setAccessible(true);
			// Only String, int and boolean fields are handled, so a field of any other declared
			// type would be left untouched.
			if (fld.getType().equals(String.class)) {
				try {
					if (response.has(fld.getName()))
						fld.set(this, response.getString(fld.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else if (fld.getType().equals(int.class)) {
				try {
					// getInt throws JSONException for a value that cannot be read as an int, and
					// that exception is not caught here. One bad number therefore aborts the whole
					// parse, with the fields visited before it already written.
					if (response.has(fld.getName()))
						fld.set(this, response.getInt(fld.getName()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else if (fld.getType().equals(boolean.class)) {
				try {
					// A flag becomes true only for the strings true, yes or 1 in any letter case,
					// so "Yes" gives true while "0", "no" or "false" give false. A key that is
					// present always overwrites the flag, even when it reads as false.
					if (response.has(fld.getName()))
						fld.set(this, response.getString(fld.getName()).equalsIgnoreCase(
								"true")
								|| response.getString(fld.getName())
										.equalsIgnoreCase("yes")
								|| response.getString(fld.getName())
										.equalsIgnoreCase("1"));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}


		return this;
	}

	public String getServiceitemid() {
		return serviceitemid;
	}

	public void setServiceitemid(String serviceitemid) {
		this.serviceitemid = serviceitemid;
	}

	public String getProductGradeId() {
		return productGradeId;
	}

	public void setProductGradeId(String productGradeId) {
		this.productGradeId = productGradeId;
	}
	
	public String getTargetGradeCode() {
		return targetGradeCode;
	}

	public void setTargetGradeCode(String targetGradeCode) {
		this.targetGradeCode = targetGradeCode;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
