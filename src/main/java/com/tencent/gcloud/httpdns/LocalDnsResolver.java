/*
 * Resolves a domain with the system resolver: through a network picked by NetworkSelector when the
 * type is 0 to 4 and a context exists, or with InetAddress.getAllByName for any other type. An
 * empty domain, a null context, no selected network or any exception all yield the shared empty
 * response.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.net.InetAddress;

/**
 * Local DNS compatible with IPv4/IPv6
 */
public class LocalDnsResolver implements DnsResolver<LocalDnsResponse> {

    private final Context context;

    // network type
    private final int networkType;

    public LocalDnsResolver(Context context, int networkType) {
        this.context = context;
        this.networkType = networkType;
    }

    @Override
    public LocalDnsResponse resolve(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return LocalDnsResponse.empty();
        }

        DnsLog.d("LocalDns(domain:%s) start.", domain);

        try {
            if (networkType > -1 && networkType < 5) {
                if (context != null) {
                    BoundNetwork boundNetwork = NetworkSelector.select(context, networkType);
                    if (boundNetwork != null) {
                        return new LocalDnsResponse(boundNetwork.lookup(domain));
                    }
                }
            } else {
                return AddressConverter.toLocalDnsResponse(InetAddress.getAllByName(domain));
            }
        } catch (Exception e) {
        }

        return LocalDnsResponse.empty();
    }

    @Override
    public int getRetryCount() {
        // A system lookup is a single attempt, so the retry count is always zero.
        return 0;
    }

    @Override
    public String toString() {
        return "LocalDnsImpl{" +
                '}';
    }
}
