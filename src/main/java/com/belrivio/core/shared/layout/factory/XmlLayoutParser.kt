/*
 * Turns an XML layout string into a tree of LayoutNode objects. parse builds a DOM with the JDK
 * DocumentBuilderFactory and wraps any parse failure in a ConfigurationException. parseNode then
 * walks the tree depth first, building the children before their parent, and passes each element's
 * tag name, children, attributes and text to the supplied ElementFactory.
 */
package com.belrivio.core.shared.layout.factory

import ble.exception.BaseException
import ble.exception.ConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

class XmlLayoutParser(
    private val elementFactory: ElementFactory,
) {
    @Throws(BaseException::class)
    fun parseNode(xml: Node): LayoutNode? {
        if (xml !is Element) {
            throw BaseException("XML-Layout has to start with a node.")
        }

        val children =
            xml.childList().filter { it.nodeType == Node.ELEMENT_NODE }.mapNotNull {
                parseNode(it)
            }

        val text =
            xml.childList().joinToString("") {
                if (it.nodeType == Node.TEXT_NODE || it.nodeType == Node.CDATA_SECTION_NODE) {
                    it.nodeValue
                } else {
                    ""
                }
            }
        
        val attributes = (0 until xml.attributes.length).map { xml.attributes.item(it) }.associate { it.nodeName to it.nodeValue }
        return elementFactory.createElement(xml.tagName, children, attributes, text)
    }

    @Throws(BaseException::class)
    fun parse(xmlString: String): LayoutNode? {
        val elements =
            try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(InputSource(StringReader(xmlString))).documentElement
            } catch (e: Throwable) {
                throw ConfigurationException("Could not parse XML due to [${e::class.simpleName!!}]: ${e.message}", e)
            }

        return parseNode(elements)
    }
}

private fun Node.childList(): List<Node> = (0 until childNodes.length).map { childNodes.item(it) }
