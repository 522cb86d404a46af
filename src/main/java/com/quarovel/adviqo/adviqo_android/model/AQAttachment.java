/*
 * Parse model for a chat attachment that stores a main file, an optional second file, the sender
 * and a media type. The media type is saved as the ordinal of the nested Type enum, which also
 * maps file names to content types. URL getters fall back to a locally set temporary URL and
 * prefer the second file for display.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("Attachment")
public class AQAttachment extends ParseObject {
	/**
	 * Major media categories that group the Type constants; getTypeForFilename filters on them.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;

	public static final String KEY_FILE = "file";
	public static final String KEY_FILE_2 = "file2";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SENDER = "sender";
	
	
	public enum Type {
		IMAGE_JPEG("image/jpeg", "image.jpg", "jpg", TYPE_IMAGE),
		AUDIO_MP4("audio/mp4", "audio.mp4", "mp4", TYPE_AUDIO),
		AUDIO_MP4A("audio/mp4", "audio.m4a", "m4a", TYPE_AUDIO),
		AUDIO_MP3("audio/mpeg3", "audio.mp3", "mp3", TYPE_AUDIO),
		AUDIO_WAV("audio/x-wav", "audio.wav", "wav", TYPE_AUDIO),
		AUDIO_OGG("audio/ogg", "audio.ogg", "ogg", TYPE_AUDIO),
		VIDEO_3GP("video/3gp", "video.3gp", "3gp", TYPE_VIDEO),
		VIDEO_MP4("video/mp4", "video.mp4", "mp4", TYPE_VIDEO);

		public final String contentType;
		public final String name;
		public final String suffix;
		public final int majorType;

		Type(String contentType, String name, String suffix, int majorType) {
			this.contentType = contentType;
			this.name = name;
			this.suffix = suffix;
			this.majorType = majorType;
		}

		public static Type getTypeForFilename(String filename, int majorType) {
			// Falls back to AUDIO_MP3 when nothing matches. The first match in declaration order
			// wins, so "clip.mp4" with TYPE_AUDIO yields AUDIO_MP4 and with TYPE_VIDEO yields
			// VIDEO_MP4.
			Type foundType = AUDIO_MP3;

			for (Type type : Type.values()) {
				if (type.majorType == majorType) {
					if (filename.endsWith(type.suffix)) {
						foundType = type;
						break;
					}
				}
			}

			return foundType;
		}
	}
	
	/**
	 * Local only and never saved. getFileUrl prefers it over the file's URL, while getFile2Url
	 * uses it only when the second file has no URL.
	 */
	private String tmpUlr;
	
	public void setFileAndType(ParseFile file, Type type) {
		put(KEY_FILE, file);
		// The ordinal is stored, so reordering the enum constants changes how saved attachments
		// are read back by getType.
		put(KEY_TYPE, type.ordinal());
	}
	
	public String getFileUrl() {
		
		ParseFile f = getParseFile(KEY_FILE);
		
		return f == null ? null : tmpUlr == null ? f.getUrl() : tmpUlr;
	}
	
	public void setFile2(ParseFile file2){
		put(KEY_FILE_2, file2);
	}
	
	public String getFile2Url() {
		
		ParseFile f = getParseFile(KEY_FILE_2);
		
		// Returns null without a second file; otherwise its URL, or the temporary URL when the
		// file reports none.
		return f == null ? null : f.getUrl() != null ? f.getUrl() : tmpUlr;
	}
	
	public String getAttachViewFileUrl() {
		String url = getFile2Url();
		if (url == null){
			url = getFileUrl();
		}
		return url;
	}

	public Type getType() {
		// Reverses setFileAndType by indexing the enum with the stored ordinal.
		return Type.values()[getInt(KEY_TYPE)];
	}
	
	public User getSender(){
		return (User)getParseObject(KEY_SENDER);
	}
	
	public void setSender(User sender){
		put(KEY_SENDER, sender);
	}

	public void fillSender(){
		put(KEY_SENDER, User.getCurrentUser());
	}
	
	public void setTmpUlr(String tmpUlr) {
		this.tmpUlr = tmpUlr;
	}

}
