/*
 * Button handler that opens this package's store page and then shows a random thank-you toast. It
 * first tries the market: scheme and, if that start throws (for example when no app handles it),
 * falls back to the web URL. The five messages include the user's first name when the current user
 * is in API's users map.
 */
package dev.garsator.music;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import dev.garsator.music.API.API;
import dev.garsator.music.API.UserVK;

class ThanksOnClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    ThanksOnClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String package_name = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + package_name)));
        } catch (Throwable e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)));
        }
        UserVK user = null;
        try{
            if(API.getInstance().users.containsKey(API.getInstance().userId)){
                user = API.getInstance().users.get(API.getInstance().userId);
            }
        }catch (Throwable e){

        }
        String[] array;
        // Both arrays have five entries, so the two cases share the same index range.
        if(user==null){
            array = new String[]{
                    "Люблю тебя <3",
                    "Спасибо, люблю! <3",
                    "Спасибо тебе! люблю тебя <3",
                    "Уии, спасибочки, люблю тебя <3",
                    "Спасибочки ты класс",
            };
        }else{
            array = new String[]{
                    "Люблю тебя " + user.first_name + " <3",
                    user.first_name + " спасибо, люблю! <3",
                    "Спасибо тебе " + user.first_name + " люблю тебя <3",
                    "Уии, спасибочки " + user.first_name +", люблю тебя <3",
                    "Спасибочки " + user.first_name +" ты класс",
            };
        }
        // The bound passed is Math.abs(length - 1), which is 4 here, so Helper.rand is asked for
        // an index from 0 to 4.
        Toast.makeText(activity, array[Helper.rand(0, Math.abs(array.length-1))], Toast.LENGTH_LONG).show();
    }
}
