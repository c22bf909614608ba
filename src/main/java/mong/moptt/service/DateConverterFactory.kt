/*
 * Lets Retrofit turn Date parameters into UTC ISO strings through IsoDates. Each getInstance call
 * builds a new factory.
 */
package mong.moptt.service

import mong.moptt.extensions.IsoDates
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type
import java.util.Date

class DateConverterFactory private constructor(): Converter.Factory() {
    override fun stringConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, String>? {
        // Returning null for any other type lets Retrofit fall through to its other converter
        // factories.
        return if (type == Date::class.java) DateConverter
        else null
    }

    private object DateConverter: Converter<Date, String> {
        override fun convert(date: Date): String {
            return IsoDates.formatUtc(date)
        }
    }

    companion object {
        fun getInstance(): DateConverterFactory {
            return DateConverterFactory()
        }
    }
}
