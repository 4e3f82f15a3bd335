import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an SMS text message in a background thread.
 */
public final class SmsSender implements Runnable {
	
	/**
	 * URL of the message.
	 */
	private String url = null;
	
	/**
	 * Message to send.
	 */
	private String message = null;
	
	/**
	 * The screen used to report the result.
	 */
	private BrowserScreen screen = null;
	
	/**
	 * Creates a sender for the given number and text.
	 */
	public SmsSender (final BrowserScreen screen, final String number, final String message) {
		this.screen = screen;

		// Port 5000 is appended to the destination number.
		url = "sms://" + number + ":5000";
		this.message = message;
	}
	
	/**
	 * Task to send SMS messages.
	 * This is a short task - start it in a thread.
	 */
    public final void start () {
    	// Sending blocks, so it runs on its own thread rather than the caller's.
    	final Thread t = new Thread(this);
    	t.start();
    }
    
	/**
	 * Sends the SMS and reports the result on the screen.
	 */
    public final void run () {
    	MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open(url);
            TextMessage message = null;
            message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.message);
            conn.send(message);
            // The result is shown with texts 113 and 114 of Settings.
            screen.showAlert(Settings.getText(113), "SMS");
        }
        catch (final Exception e) {
			screen.showAlert(Settings.getText(114), "SMS");
        }
        finally {
			try {
				// Errors while closing are ignored; the result has already been reported.
				if (conn != null) conn.close();
			}
            catch (final Exception e) {}
		}
    }
}
