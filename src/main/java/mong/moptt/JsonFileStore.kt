/*
 * Stores objects as JSON in the app's private internal files through one lazily created Gson
 * instance. writeJson turns the object into text, and writeTextFile opens the file with
 * MODE_PRIVATE, which replaces any earlier contents. readJson reads the whole file into a string
 * before parsing it. Every failure is logged and swallowed: reads yield null and writes stop, so
 * callers cannot tell a missing file from bad JSON.
 */
package mong.moptt

import android.content.Context
import app.ansi.AppLog.error
import com.google.gson.Gson
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import mong.moptt.extensions.tagFor

/**
 * This is a simple class for storing small files, loads whole file into memory.
 */
object JsonFileStore {
    /**
     * Gson is built on first use and then shared by every read and write.
     */
    private val gsonLazy = lazy { createGson() }
    private fun createGson(): Gson {
        return Gson()
    }
    fun getGson(): Gson {
        return gsonLazy.value
    }

    private fun readFileWith(filename: String, process: (inputStream: FileInputStream) -> Any?): Any? {
        var input: FileInputStream? = null
        try {
            input = App.getContext().openFileInput(filename)
            // Any exception from opening or from process is logged and turned into null, and the
            // stream is closed in either case.
            return process(input)
        } catch (e: Exception) {
            error(tagFor(this), "Fail to process file input stream ${filename}", e)
            return null
        } finally {
            input?.close()
        }
    }

    private fun writeFileWith(filename: String, process: (outputStream: FileOutputStream) -> Unit) {
        var output: FileOutputStream? = null
        try {
            output = App.getContext().openFileOutput(filename, Context.MODE_PRIVATE)
            process(output)
        } catch (e: Exception) {
            error(tagFor(this), "Fail to process file output stream ${filename}", e)
        } finally {
            output?.close()
        }
    }

    private fun readTextFile(filename: String): String? {
        return readFileWith(filename) {
            readTextFrom(filename, it)
        } as String?
    }

    private fun readTextFrom(filename: String, input: FileInputStream): String? {
        var reader: InputStreamReader? = null
        try {
            reader = InputStreamReader(input)
            val result = reader.readText()
            return result
        } catch (e: Exception) {
            error(tagFor(this), "Fail to read string from ${filename}", e)
            return null
        } finally {
            // Closing the reader also closes the underlying file stream, which readFileWith then
            // closes again.
            reader?.close()
        }
    }

    private fun writeTextFile(filename: String, text: String) {
        writeFileWith(filename) {
            writeTextTo(text, filename, it)
        }
    }

    private fun writeTextTo(text: String, filename: String, output: FileOutputStream) {
        var writer: OutputStreamWriter? = null
        try {
            writer = OutputStreamWriter(output)
            writer.write(text)
        } catch (e: Exception) {
            error(tagFor(this), "Fail to store string to ${filename}", e)
        } finally {
            // Closing the writer flushes its buffered text to the file, so this close must happen
            // before writeFileWith closes the stream.
            writer?.close()
        }
    }

    fun <T> readJson(filename: String, cls: Class<T>): T? {
        try {
            // A missing or unreadable file makes readTextFile return null, and Gson returns null
            // for a null string, so the caller gets null. JSON that does not fit cls throws here
            // and also yields null.
            return getGson().fromJson(readTextFile(filename), cls)
        } catch (e: Exception) {
            error(tagFor(this), "Fail to read gson object from ${filename}", e)
            return null
        }
    }

    fun writeJson(filename: String, obj: Any) {
        val content = getGson().toJson(obj)
        writeTextFile(filename, content)
    }
}
