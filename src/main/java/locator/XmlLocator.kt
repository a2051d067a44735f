package locator

import org.xmlpull.v1.XmlPullParser

/**
 * Where an XML document is found; each call opens it anew.
 */
interface XmlLocator {
    fun openParser(): XmlPullParser
}
