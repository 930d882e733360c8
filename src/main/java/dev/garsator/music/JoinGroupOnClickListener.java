/*
 * Dialog button handler that starts a background groups.join request through JoinGroupRunnable and
 * at once shows a thank-you toast. The toast uses the user's first name when the current user id
 * is in API's users map.
 */
package dev.garsator.music;

import android.content.DialogInterface;
import android.widget.Toast;

import dev.garsator.music.API.API;
import dev.garsator.music.API.UserVK;

class JoinGroupOnClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    JoinGroupOnClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The request runs on its own thread and its result is not awaited, so the toast appears
        // whether or not the join succeeds.
        new Thread(new JoinGroupRunnable(this)).start();
        UserVK user = null;
        try{
            if(API.getInstance().users.containsKey(API.getInstance().userId)){
                user = API.getInstance().users.get(API.getInstance().userId);
            }
        }catch (Throwable e){

        }
        String text;
        if(user==null){
            text = "Спасибо, ты супер";
        }else{
            text = "Спасибо " + user.first_name + ", ты супер";
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
