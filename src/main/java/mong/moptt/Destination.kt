/*
 * Describes where navigation should go as one of three parcelable kinds: a channel id, a path
 * string, or the home screen. Channel and Path each write their single string and read it back in
 * their CREATOR, while HomeDestination writes one int and reads it back without using it. Each
 * subclass has its own CREATOR, so a parcel has to be read with the concrete subclass's creator.
 */
package mong.moptt

import android.os.Parcel
import android.os.Parcelable

sealed class Destination: Parcelable {

	data class Channel(val channelId: String): Destination() {
		override fun describeContents(): Int = 0

		/**
		 * The parcel holds only this one string, and createFromParcel reads it back in the same
		 * order.
		 */
		override fun writeToParcel(dest: Parcel, flags: Int) {
			dest.writeString(channelId)
		}

		companion object {
			@JvmField val CREATOR: Parcelable.Creator<Channel> = object : Parcelable.Creator<Channel> {
				override fun createFromParcel(parcel: Parcel): Channel = Channel(
						parcel.readString()
				)

				override fun newArray(size: Int): Array<Channel?> = arrayOfNulls(size)
			}
		}
	}

	data class Path(val path: String): Destination() {

		override fun describeContents(): Int = 0

		override fun writeToParcel(dest: Parcel, flags: Int) {
			dest.writeString(path)
		}

		companion object {
			@JvmField val CREATOR: Parcelable.Creator<Path> = object : Parcelable.Creator<Path> {

				override fun createFromParcel(parcel: Parcel): Path = Path(
						parcel.readString()
				)

				override fun newArray(size: Int): Array<Path?> = arrayOfNulls(size)
			}
		}
	}

	class HomeDestination: Destination() {
		override fun describeContents(): Int = 0

		override fun writeToParcel(dest: Parcel, flags: Int) {
			// HomeDestination has no fields, but it still writes one int; createFromParcel must
			// read exactly this int so any data written after it stays aligned.
			dest.writeInt(1)
		}

		companion object {
			@JvmField val CREATOR: Parcelable.Creator<HomeDestination> = object : Parcelable.Creator<HomeDestination> {

				override fun createFromParcel(parcel: Parcel): HomeDestination {
					// Reads and discards the int written by writeToParcel.
					parcel.readInt()
					return HomeDestination()
				}

				override fun newArray(size: Int): Array<HomeDestination?> = arrayOfNulls(size)
			}
		}
	}
}
