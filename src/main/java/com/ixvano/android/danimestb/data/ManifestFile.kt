/*
 * Reads a DASH MPD manifest held in memory and returns the default_KID attribute of the first
 * ContentProtection element under MPD/Period/AdaptationSet. Parsing runs on the IO dispatcher
 * inside runCatching, and any failure, including an empty key ID, comes back as a failed Result
 * holding StatusFailedGetKid.
 */
package com.ixvano.android.danimestb.data

import util.AccountActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

class ManifestFile(
    private val data: ByteArray
) {
    private val xPath = XPathFactory.newInstance().newXPath()
    /**
     * local-name() matches the attribute whatever its namespace prefix, e.g. cenc:default_KID.
     */
    private val kidAttribute = "@*[local-name()='" + "default_KID" + "']"
    /**
     * Evaluated as NODE, this returns only the first match in document order, so later
     * ContentProtection elements are ignored.
     */
    private val contentProtectionPath = "/*[local-name()='MPD']/*[local-name()='Period']/*[local-name()='AdaptationSet']/*[local-name()='ContentProtection']"
    suspend fun extractKeyId(): Result<String> = runCatching {
        withContext(Dispatchers.IO) {
            val manifestFile = AccountActions.streamToBytes(ByteArrayInputStream(data))
            val builderFactory = DocumentBuilderFactory.newInstance()
            builderFactory.isValidating = false
            builderFactory.isNamespaceAware = true
            // Reject DOCTYPE declarations so external entities are never resolved; ignored where unsupported
            runCatching {
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val builder = builderFactory.newDocumentBuilder()
            val document = builder.parse(ByteArrayInputStream(manifestFile))
            // A missing attribute yields "", which check turns into IllegalStateException and so
            // into the failure path.
            xPath.evaluate(kidAttribute, xPath.evaluate(contentProtectionPath, document, XPathConstants.NODE))
                .also { check(it.isNotEmpty()) }
        }
    }.onFailure {
        it.toString()
    }.recoverCatching {
        // Every failure is replaced by StatusFailedGetKid and the original cause is dropped.
        throw PreparingCustomDataError.StatusFailedGetKid()
    }
}
