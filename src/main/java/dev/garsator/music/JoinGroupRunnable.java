/*
 * Sends a groups.join request for a fixed group id through API when run, ignoring any failure.
 */
package dev.garsator.music;

import dev.garsator.music.API.API;

class JoinGroupRunnable implements Runnable {
    final JoinGroupOnClickListener listener;

    JoinGroupRunnable(JoinGroupOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        API.Params params = new API.Params("groups.join");
        params.put("group_id", 131963979);
        try {
            API.getInstance().get(params);
        }catch (Throwable e){}
    }
}
