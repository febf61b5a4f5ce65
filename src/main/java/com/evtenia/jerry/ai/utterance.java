/*
 * Decides which recognized text may be passed on as a command and which as chat. Text passes when
 * awake, when it addresses Jerry or Tom, or when order recognizes it as JEALOUS. Passed text is
 * stripped and cut to 256 characters, and rejected text becomes empty.
 */
package com.evtenia.jerry.ai;

public record utterance(String command, String chat) {
    /**
     * Never shares chat, so the chat part is always empty.
     */
    public static utterance privately(String command, String completed, boolean awake) {
        return route(command, completed, awake, false);
    }

    public static utterance route(String command, String completed, boolean awake, boolean shareChat) {
        return new utterance(
                allowed(command, awake) ? bounded(command) : "",
                shareChat && allowed(completed, awake) ? bounded(completed) : "");
    }

    public boolean empty() { return command.isEmpty() && chat.isEmpty(); }

    private static boolean allowed(String words, boolean awake) {
        return words != null && !words.isBlank()
                && (awake || addressing.addressesJerry(words) || addressing.addressesTom(words)
                || order.recognize(words) == order.JEALOUS);
    }

    private static String bounded(String words) {
        String text = words.strip(); return text.substring(0, Math.min(256, text.length()));
    }
}
