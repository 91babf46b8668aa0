package de.zentarel.ticonnector.sysconfig;

import org.jetbrains.annotations.NotNull;

/**
 * One persistent IPv4 route. The natural order puts the most specific route (the longer mask) first,
 * then the one with the lower metric.
 */
public class RouteInfo implements Comparable<RouteInfo> {

    private final String network;
    private final String gateway;
    private final short maskLength;
    private final short metric;

    public RouteInfo(String network, String gateway, short maskLength, short metric) {
        this.network = network;
        this.gateway = gateway;
        this.maskLength = maskLength;
        this.metric = metric;
    }

    @NotNull
    public String getNetwork() {
        return network;
    }

    @NotNull
    public String getGateway() {
        return gateway;
    }

    public short getMaskLength() {
        return maskLength;
    }

    public short getMetric() {
        return metric;
    }

    @Override
    public int compareTo(@NotNull RouteInfo other) {
        if (maskLength != other.maskLength) {
            return Short.compare(other.maskLength, maskLength);
        }
        return Short.compare(metric, other.metric);
    }
}
