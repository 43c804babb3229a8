package de.gartavo.allaboutsamsung;

/**
 * The second home-screen widget, registered with its own widget info.
 */
public class StackWidgetProvider extends WidgetReceiverBase {
}
