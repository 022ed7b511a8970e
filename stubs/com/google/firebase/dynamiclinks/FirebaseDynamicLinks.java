// Stand-in for Firebase Dynamic Links: short links are made and resolved in this process. An intent whose
// data is a short link made here yields its deep link; any other intent has no pending link (null).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private final Map<String, Uri> links = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent == null || intent.getData() == null ? null : links.get(intent.getData().toString());
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(link));
    }

    synchronized Task<ShortDynamicLink> shorten(Uri link, String domainUriPrefix) {
        if (link == null || domainUriPrefix == null || domainUriPrefix.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("A link and a domain URI prefix are required"));
        }
        String prefix = domainUriPrefix.contains("://") ? domainUriPrefix : "https://" + domainUriPrefix;
        // The suffix counts up in base 36, so the 36th link ends in /10; Firebase issues its own
        // codes.
        String shortLink = prefix + "/" + Integer.toString(links.size() + 1, 36);
        links.put(shortLink, link);
        return Tasks.forResult(new ShortDynamicLink(Uri.parse(shortLink)));
    }
}
