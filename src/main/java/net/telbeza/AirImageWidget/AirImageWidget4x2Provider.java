/*
 * Supplies the size label "4x2" that the base provider records per widget.
 */
package net.telbeza.AirImageWidget;

public class AirImageWidget4x2Provider extends AirImageWidgetProvider {

	@Override
	String GetWidgetSize() {
		// ウィジェットのサイズ
		return "4x2";
	}
}
