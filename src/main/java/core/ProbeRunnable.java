/*
 * Runs owner.runProbe up to config.retryCount times, passing each result to handleResult and
 * stopping early on code 0 or -30014. It reads setting "403" from ConfigStore, defaulting to true,
 * and writes false afterwards if it was true, so later runs see false. Finally it clears
 * owner.running and notifies threads waiting on that object.
 */
package core;

import android.content.Context;
import android.text.TextUtils;

public class ProbeRunnable implements Runnable {

    public final ProbeManager owner;
    public final Context context;
    public final int channel;

    public ProbeRunnable(ProbeManager owner, Context context, boolean intlProbeCommercialEnabled, int channel) {
        this.owner = owner;
        this.context = context;
        this.channel = channel;
    }

    @Override
    public void run() {
        boolean isProbeCommercialEnabled;
        String appProbeCommercialEnabled = ConfigStore.read(context, "403");
        try {
            // Boolean.valueOf yields true only for "true", ignoring case; any other non-empty text
            // gives false.
            isProbeCommercialEnabled = !TextUtils.isEmpty(appProbeCommercialEnabled) ? Boolean.valueOf(appProbeCommercialEnabled) : true;
        } catch (Throwable e) {
            isProbeCommercialEnabled = true;
        }
        // With a retryCount of zero or less no probe runs, but the setting write and the running
        // reset below still happen.
        for (int count = 0; count < owner.config.retryCount; count++) {
            ProbeResult result = owner.runProbe(context, true, isProbeCommercialEnabled, channel);
            owner.handleResult(result, true);
            if (result.code == 0 || result.code == -30014) {
                break;
            }
        }
        if (isProbeCommercialEnabled) {
            ConfigStore.write(context, "403", new StringBuilder().append("").append(false).toString(), true);
        }
        // Set and notify under the same monitor so a thread waiting on owner.running wakes once
        // the probes finish.
        synchronized (owner.running) {
            owner.running.set(false);
            owner.running.notifyAll();
        }
    }
}
