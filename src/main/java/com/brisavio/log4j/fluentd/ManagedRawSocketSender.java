package com.brisavio.log4j.fluentd;

import org.fluentd.logger.sender.RawSocketSender;

/**
 * Sender that FluentLogger creates by reflection when the fluentd.logger.sender.class property names it
 */
public class ManagedRawSocketSender extends RawSocketSender {

    public ManagedRawSocketSender(String host, int port, int timeout, int bufferCapacity) {
        super(host, port, timeout, bufferCapacity);
    }
}
