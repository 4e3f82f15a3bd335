package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS function (the sms connection of microemu-jsr-120 opens nothing).
 * Found before the jar's because it compiles into the same output as the browser. A text message
 * sent to "sms://NUMBER:port" is printed on standard output as "SMS to ADDRESS: TEXT"; one
 * without a number cannot be sent.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == 6 || to.charAt(6) == ':') {
            throw new IOException("no number: " + to);
        }
        System.out.println("SMS to " + to + ": " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
