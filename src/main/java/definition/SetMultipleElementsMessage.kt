/*
 * Builds a command message that packs a list of screen elements into one payload. Each
 * ScreenElement turns itself into bytes, getPayload joins those bytes in insertion order behind a
 * length prefix, and addElement checks the size limit before storing an element.
 */
package definition

import app.atomic.WeakHolder
import app.coroutine.bridge.CancelSignal
import app.cysazo.number.toPaddedHex
import com.belrivio.core.shared.layout.canvas.Canvas
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Stroke
import com.belrivio.core.shared.util.bytesToHex
import com.belrivio.core.shared.util.textToBytes
import kotlin.math.roundToInt
import app.mellanor.record.Payload

class SetMultipleElementsMessage(
	cancelSignal: CancelSignal
): ActionCommand("", Payload.empty(), cancelSignal) {
	companion object
	
	private val elements = ArrayList<ScreenElement>()
	
	private val messageName = "SetMultipleElements"
	override fun getAction() = messageName
	
	data class ScreenElement(
		val screenId: Int,
		val elementId: Int,
		val type: Stroke.StrokeMode,
		val rect: Rect,
		val value: ByteArray,
		val isEmpty: Boolean = false,
		val isVisible: Boolean = false,
		val depth: Int = 0,
		val dataBinding: WeakHolder<Canvas>? = null
	) {
		/**
		 * Fields go out in a fixed order: screenId, elementId, stroke mode code, then x, y, width
		 * and height rounded to ints, each through toPaddedHex(2) and textToBytes; the value bytes
		 * are appended raw, without hex encoding.
		 */
		fun toBytes(): ByteArray {
			return screenId.toPaddedHex(2).textToBytes()+
					elementId.toPaddedHex(2).textToBytes()+
					type.code().toPaddedHex(2).textToBytes()+
					rect.x.roundToInt().toPaddedHex(2).textToBytes()+
					rect.y.roundToInt().toPaddedHex(2).textToBytes()+
					rect.width.roundToInt().toPaddedHex(2).textToBytes()+
					rect.height.roundToInt().toPaddedHex(2).textToBytes()+
					value
		}
		
		fun describe() = "[Screen: $screenId, element: $elementId]:" +
				if(!isEmpty)"$type with rect $rect and value \"${value.bytesToHex()}\""
					else "null element"
		
		/**
		 * Lets callers turn empty placeholders into null, so only real elements remain.
		 */
		fun nullIfEmpty() = if(isEmpty) null else this
		
		override fun toString(): String = describe()
		
		/**
		 * createDefault gives a visible, non-empty blank element, while createEmpty sets isEmpty,
		 * so describe prints "null element" for it.
		 */
		companion object ScreenElementFactory {
			fun createDefault(screenId: Int, elementId: Int) =
				ScreenElement(screenId, elementId, Stroke.StrokeMode.NONE, Rect.ZERO, ByteArray(0), isVisible = true)
			
			fun createEmpty(screenId: Int, elementId: Int) =
				ScreenElement(screenId, elementId, Stroke.StrokeMode.NONE, Rect.ZERO, ByteArray(0), isEmpty = true)
		}
	}
	
	override fun getPayload() = run {
		var bs = ByteArray(0)
		elements.forEach { bs += it.toBytes() }
		// The total byte count is prefixed with toPaddedHex(3) so the receiver can find where the
		// element block ends.
		Payload(bs.size.toPaddedHex(3).textToBytes() + bs)
	}
	
	override fun describe(): String = super.describe() +
			"${elements.size} Elements ("+elements.joinToString(", ", transform = { it.describe() })+")"
	
	fun addElement(element: ScreenElement): Boolean {
		// The element is stored only if payload.length plus its serialized size stays below 177;
		// for example, 150 plus 30 is 180, so it is rejected and false is returned.
		return if(payload.length + element.toBytes().size < 177) {
			elements.add(element)
			true
		} else false
	}
	
	/**
	 * toList returns a new list, so callers cannot change the stored elements through it.
	 */
	fun getElements() = elements.toList()
}
