/*
 * Supplies the size label "2x2" that the base provider records per widget.
 */
package net.telbeza.AirImageWidget;

public class AirImageWidget2x2Provider extends AirImageWidgetProvider {

	@Override
	String GetWidgetSize() {
		// ウィジェットのサイズ
		return "2x2";
	}
}
