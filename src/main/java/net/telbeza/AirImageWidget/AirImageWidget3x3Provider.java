/*
 * Supplies the size label "3x3" that the base provider records per widget.
 */
package net.telbeza.AirImageWidget;

public class AirImageWidget3x3Provider extends AirImageWidgetProvider {

	@Override
	String GetWidgetSize() {
		// ウィジェットのサイズ
		return "3x3";
	}
}
