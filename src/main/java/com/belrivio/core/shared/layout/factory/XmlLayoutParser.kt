package com.belrivio.core.shared.layout.factory

import lib.common.util.xml.dom.XmlNode
import lib.common.util.xml.dom.XmlUtils
import ble.exception.BaseException
import ble.exception.ConfigurationException

class XmlLayoutParser(
    private val elementFactory: ElementFactory,
) {
    @Throws(BaseException::class)
    fun parseNode(xml: XmlNode): LayoutNode? {
        if (!XmlUtils.isElement(xml)) {
            throw BaseException("XML-Layout has to start with a node.")
        }

        // Children are built before their parent, so the factory receives finished subtrees.
        // Children the factory returns null for are dropped.
        val children =
            xml.children().mapNotNull {
                parseNode(it)
            }

        // Only this node's own text nodes are joined; text inside child elements goes to those
        // children.
        val text =
            xml.childNodes().joinToString("") {
                if (XmlUtils.isText(it)) {
                    it.text()
                } else {
                    ""
                }
            }
        
        return elementFactory.createElement(xml.tagName(), children, xml.attributes(), text)
    }

    @Throws(BaseException::class)
    fun parse(xmlString: String): LayoutNode? {
        val elements =
            try {
                // Any parser failure, even a non-Exception throwable, becomes a
                // ConfigurationException that keeps the original as its cause.
                XmlUtils.parse(xmlString)
            } catch (e: Throwable) {
                throw ConfigurationException("Could not parse XML due to [${e::class.simpleName!!}]: ${e.message}", e)
            }

        return parseNode(elements)
    }
}
