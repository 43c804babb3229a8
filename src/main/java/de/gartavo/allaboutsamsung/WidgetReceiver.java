package de.gartavo.allaboutsamsung;

/**
 * The list widget; it also receives the scheduled breaking-news check.
 */
public class WidgetReceiver extends WidgetReceiverBase {
}
