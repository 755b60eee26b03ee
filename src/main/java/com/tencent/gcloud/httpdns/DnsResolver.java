package com.tencent.gcloud.httpdns;

public interface DnsResolver<T extends BaseDnsResponse> {

    /**
     * resolve domain
     *
     * @param domain domain
     * @return DNS result
     */
    T resolve(String domain);

    /**
     * Number of attempts the resolver has made; resolvers without retries return 0.
     */
    int getRetryCount();
}
