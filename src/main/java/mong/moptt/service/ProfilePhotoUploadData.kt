/*
 * Holds one image string in an immutable data class, which compares by value.
 */
package mong.moptt.service

data class ProfilePhotoUploadData(val image: String)
