/*
 * Supplies the source text of a VKScript program for VK's execute method. The program loads one
 * page of 25 dialogs and, when wifi is 1, the profiles, groups and chats they refer to, all in one
 * request. Both methods return the same program; getDialogs puts it on one line, while
 * getDialogsOld keeps the line breaks and indentation. The script reads Args.offset and Args.wifi,
 * so callers must send offset and wifi with the request.
 */
package dev.garsator.music;

import java.util.Locale;

public class VKExecutes {
    /**
     * The script gives chat dialogs the id chat_id + 2000000000, so chat 7 becomes 2000000007.
     * User dialogs keep user_id. Negative ids are groups and are negated before lookup, so -15
     * fetches group 15. response.items holds only these ids, in dialog order. When wifi is not 1,
     * or a kind has no ids, the lookup for that kind is skipped and its key is absent.
     */
    public static String getDialogs(){
        // String.format is given no arguments, so it returns the text unchanged as long as the
        // script contains no percent sign.
        return String.format(Locale.US,
                "var offset = parseInt(Args.offset);" +
                "var dialogs = API.messages.getDialogs({\"count\":25,\"offset\":offset,\"v\":\"5.44\"}).items;" +
                "var _return = [], groups = [], chats = [], users = [];" +
                "var i = 0, wifi = parseInt(Args.wifi);" +
                "var dialog;" +
                "while (i != dialogs.length) {" +
                "dialog = dialogs[i].message;" +
                "if (parseInt(dialog.chat_id)) {" +
                "chats.push(dialog.chat_id);" +
                "dialog.id = dialog.chat_id + 2000000000;" +
                "delete dialog.chat_id;" +
                "delete dialog.chat_active;" +
                "delete dialog.admin_id;" +
                "} else {" +
                "dialog.id = dialog.user_id;" +
                "delete dialog.user_id;" +
                "if (dialog.id > 0) {" +
                "users.push(dialog.id);" +
                "} else {" +
                "groups.push(dialog.id * (-1));" +
                "}" +
                "}" +
                "delete dialog.out;" +
                "delete dialog.read_state;" +
                "delete dialog.geo;" +
                "_return.push(dialog.id);" +
                "i = i + 1;" +
                "}" +
                "var response = {};" +
                "response.items = _return;" +
                "var fields = \"last_seen,domain,sex,photo_50,photo_100,photo_200,has_photo,online\";" +
                "if (wifi == 1) {" +
                "if (chats.length != 0) {" +
                "response.chats = API.messages.getChat({\"chat_ids\":chats,\"fields\":fields});" +
                "}" +
                "if (groups.length != 0) {" +
                "response.groups = API.groups.getById({\"group_ids\":groups,\"fields\":\"members_count,verified,has_photo,photo_50,photo_100,photo_200\"});" +
                "}" +
                "if (users.length != 0) {" +
                "response.profiles = API.users.get({\"user_ids\":users,\"fields\":fields});" +
                "}" +
                "}" +
                "return response;"
        );
    }

    public static String getDialogsOld(){
        // This is the same program as getDialogs, laid out over many lines; the server receives it
        // exactly as built here.
        String code =
                "var offset = parseInt(Args.offset);\n" +
                "var dialogs = API.messages.getDialogs({\"count\":25,\"offset\":offset,\"v\":\"5.44\"}).items;\n" +
                "var _return = [], groups = [], chats = [], users = [];\n" +
                "var i = 0, wifi = parseInt(Args.wifi);\n" +
                "var dialog;\n" +
                "while (i != dialogs.length) {\n" +
                "    dialog = dialogs[i].message;\n" +
                "    if (parseInt(dialog.chat_id)) {\n" +
                "        chats.push(dialog.chat_id);\n" +
                "        dialog.id = dialog.chat_id + 2000000000;\n" +
                "        delete dialog.chat_id;\n" +
                "        delete dialog.chat_active;\n" +
                "        delete dialog.admin_id;\n" +
                "    } else {\n" +
                "        dialog.id = dialog.user_id;\n" +
                "        delete dialog.user_id;\n" +
                "        if (dialog.id > 0) {\n" +
                "            users.push(dialog.id);\n" +
                "        } else {\n" +
                "            groups.push(dialog.id * (-1));\n" +
                "        }\n" +
                "    }\n" +
                "    delete dialog.out;\n" +
                "    delete dialog.read_state;\n" +
                "    delete dialog.geo;\n" +
                "    _return.push(dialog.id);\n" +
                "    i = i + 1;\n" +
                "}\n" +
                "var response = {};\n" +
                "response.items = _return;\n" +
                "var fields = \"last_seen,domain,sex,photo_50,photo_100,photo_200,has_photo,online\";\n" +
                "if (wifi == 1) {\n" +
                "    if (chats.length != 0) {\n" +
                "        response.chats = API.messages.getChat({\"chat_ids\":chats,\"fields\":fields});\n" +
                "    }\n" +
                "    if (groups.length != 0) {\n" +
                "        response.groups = API.groups.getById({\"group_ids\":groups,\"fields\":\"members_count,verified,has_photo,photo_50,photo_100,photo_200\"});\n" +
                "    }\n" +
                "    if (users.length != 0) {\n" +
                "        response.profiles = API.users.get({\"user_ids\":users,\"fields\":fields});  \n" +
                "    }\n" +
                "}\n" +
                "return response;";
        return code;
    }
}
