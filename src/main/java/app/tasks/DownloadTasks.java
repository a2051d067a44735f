/*
 * After the options JSON loads, queues the push task, the ads task and, for version codes below
 * 1184, the IP location task. Each is built from the same JSON and added only when its getNeed()
 * returns true.
 */
package app.tasks;

import remote.IpLocation;

import yo.core.options.OptionsReadTask;
import yo.core.options.Options;

import rs.core.task.Task2;

public final class DownloadTasks extends OptionsReadTask {

    @Override
    protected void onJsonLoaded() {

        Task2 push = new remote.PushTask(getJson());
        if (push.getNeed()) {
            add(push, false, "successive");
        }

        Task2 ads = new remote.AdsTask(getJson());
        if (ads.getNeed()) {
            add(ads, false, "successive");
        }

        if (Options.instance.getVersionCode() < 1184) {
            // IpLocation is added with the one-argument add, unlike the two tasks above.
            Task2 ipLocation = new IpLocation(getJson());
            if (ipLocation.getNeed()) {
                add(ipLocation);
            }
        }
    }
}
