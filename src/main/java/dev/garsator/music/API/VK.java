/*
 * Base for parsed items: subclasses set type to one of the constants, and getItemId turns it into
 * a text prefix before the owner id and id.
 */
package dev.garsator.music.API;

public abstract class VK {

	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_POST = 2;
	public static final int TYPE_USER = 3;
	public static final int TYPE_GROUP = 4;
	public static final int TYPE_ALBUM = 5;
	public static final int TYPE_CHAT = 6;

	public int errorCode = -1;
	public int type = 0;
	public int id;
	public int ownerId;

	public int getOwnerId() {
		return ownerId;
	}

	public int getId() {
		return id;
	}

	public abstract boolean isSearch(String query);
	

	public String getItemId() {
		String prefix;
		// For a user with ownerId 0 and id 5 this yields user0_5; an unknown type, such as the
		// initial 0, gives no prefix.
		String ids = getOwnerId() + "_" + getId();
		switch (type) {
		case TYPE_AUDIO:
			prefix = "audio";
			break;
		case TYPE_POST:
			prefix = "wall";
			break;
		case TYPE_USER:
			prefix = "user";
			break;
		case TYPE_GROUP:
			prefix = "group";
			break;
		case TYPE_ALBUM:
			prefix = "album";
			break;
		case TYPE_CHAT:
			prefix = "chat";
			break;
		default:
			prefix = "";
			break;
		}

		return prefix + ids;
	}
}
