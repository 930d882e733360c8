/*
 * Unifies a user, group or chat into one owner with a single numeric id and display name. Each
 * kind gets its own id range: users keep their id, groups are negated, and chats are offset by
 * 2000000000. parse tries user, then group, then chat parsing on the same JSON and returns null
 * when none yields an object.
 */
package dev.garsator.music.API;

import org.json.JSONObject;

public class OwnerVK extends VK {
    public UserVK userVK = null;
    public GroupVK groupVK = null;
    public ChatVK chatVK = null;
    public String name;
    public String photo;

    public OwnerVK(ChatVK _chatVK) {
        chatVK = _chatVK;
        // Example: chat 7 becomes owner id 2000000007, keeping chats apart from user and negative
        // group ids.
        id = chatVK.id + 2000000000;
        name = _chatVK.title;
    }

    public OwnerVK(GroupVK _groupVK) {
        groupVK = _groupVK;
        id = -groupVK.id;
        name = _groupVK.title;
    }

    public OwnerVK(UserVK _userVK) {
        userVK = _userVK;
        id = userVK.id;
        name = userVK.first_name + " " + userVK.last_name;
    }

    public static OwnerVK parse(JSONObject item) {
        OwnerVK vk;
        UserVK userVK = UserVK.newInstance(item);
        if (userVK != null) {
            vk = new OwnerVK(userVK);
        } else {
            GroupVK groupVK = GroupVK.newInstance(item);
            if (groupVK != null) {
            vk = new OwnerVK(groupVK);
            } else {
                ChatVK chatVK = ChatVK.newInstance(item);
                if (chatVK != null) {
                    vk = new OwnerVK(chatVK);
                } else {
                    return null;
                }
            }
        }
        return vk;
    }

    /**
     * Owners never match a search.
     */
    @Override
    public boolean isSearch(String search) {
        return false;
    }
}
