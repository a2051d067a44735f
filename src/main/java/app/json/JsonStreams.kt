/*
 * Reads a whole input stream into a string with the platform default charset and parses it as
 * JSON, returning null for an empty stream.
 */
package app.json

import kotlinx.serialization.json.JsonElement
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

object JsonStreams {

    @Throws( IOException::class )
    fun readJson( stream: InputStream ): JsonElement? {

        val reader = InputStreamReader( stream )
        val s = StringBuilder()
        // The buffer size only affects chunking, because the full text is accumulated before
        // parsing.
        val cs = CharArray( 8096 )

        while( true ) {
            val readCount = reader.read( cs )
            if( readCount == -1 ) break
            s.append( cs, 0, readCount )
        }

        val jsonSource = s.toString()
        if( jsonSource == "" ) return null

        return JsonHelper.parse( jsonSource )
    }

}
