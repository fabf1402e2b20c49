/**
 * Checked error raised when an event cannot be read or parsed, carrying a message.
 */
class MIDIException extends Exception {

    MIDIException (String s) {
        super (s);
    }
}
