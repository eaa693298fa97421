/*
 * Holds the message texts for reported errors, grouped by area: common checks, base objects,
 * files, buckets, social connections, users, groups and raw data. Every member is a public static
 * final String initialised with a literal, so each is a compile-time constant. Code compiled
 * against a constant keeps its own copy of the text, and classes using a changed value must be
 * recompiled to see the new wording.
 */
package com.brivelor.cloud.storage.utils;

public class ErrorInfo {

    // *******common***************
    public static final String UTILS_KIICLIENT_NULL = "KiiClient is not initialized!";

    /**
     * Same meaning as KIIBUCKET_NO_LOGIN, whose text is shorter; the two strings are independent,
     * so editing one leaves the other as it is.
     */
    public static final String UTILS_NO_LOGIN = "No login user, please login first!";

    // *********KiiBaseObject***********
    public static final String KIIBASEOBJECT_KEY_FORMART = "Invalid key((1-64 characters, contain only letters and number)):";

    public static final String KIIBASEOBJECT_KEY_NOT_MODIFY = "The key can not be modified!";

    public static final String KIIBASEOBJECT_NO_ID = "Missing unique identifier";

    public static final String KIIBASEOBJECT_KEY_NULL = "key can not be null or key string";

    public static final String KIIBASEOBJECT_MISS_ENTITY = "Missing entity type";

    public static final String KIIBASEOBJECT_STRING_VALUE_NULL = "Value can not be null or empty string";

    /**
     * Same text as KIIFILE_INVALID_FORMAT. Like the other messages ending in a colon, its text
     * leaves room for a value to be placed after it.
     */
    public static final String KIIBASEOBJECT_INVALID_FORMAT = "Invalid format:";

    public static final String KIIBASEOBJECT_ILLEGAL_SYNTAX = "Contains illegal syntax";

    /**
     * Same text as KIIFILE_URI_NULL, KIIUSER_URL_IS_NULL and KIIGROUP_URL_IS_NULL; each is a
     * separate constant, so a wording change has to be made in all four to stay consistent.
     */
    public static final String KIIBASEOBJECT_URL_IS_NULL = "Input uri is null";

    /**
     * Same text as KIIFILE_URI_NOT_SUPPORT, KIIUSER_URI_NO_SUPPORT and KIIGROUP_URI_NO_SUPPORT,
     * and it also ends in a colon.
     */
    public static final String KIIBASEOBJECT_URI_NO_SUPPORT = "Do not support this uri:";
    
    public static final String KIIBASEOBJECT_VALUE_NULL = "Value canot be null.";

    // ********KiiFile*************
    public static final String KIIFILE_NOT_EXIST = "KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.";

    /**
     * Counterpart of KIIFILE_NOT_EXIST: that one points to upload for a new file, this one to
     * update for a file already stored.
     */
    public static final String KIIFILE_EXIST = "KiiFile is an existing file in the cloud. Use KiiFile update for updating the file.";

    public static final String KIIFILE_IN_TRASH = "File already in trash";

    public static final String KIIFILE_DOWNLOAD_TRASH = "Trash File is not allowed to download.";

    public static final String KIIFILE_UPDATE_TRASH = "Update Trash File is not allowed. Restore it from trash before it can be updated";

    public static final String KIIFILE_URI_NULL = "Input uri is null";

    public static final String KIIFILE_PATH_EMPTY = "Path can not be null or empty string";

    /**
     * Differs from KIIFILE_PATH_EMPTY: that text covers a null or empty string, this one a null
     * path or one that is not a file.
     */
    public static final String KIIFILE_PATH_NULL = "Path can not be null or non-file";

    public static final String KIIFILE_INVALID_FORMAT = "Invalid format:";

    public static final String KIIFILE_URI_NOT_SUPPORT = "Do not support this uri:";

    public static final String KIIFILE_TARGET_NULL = "Target file name can not be null or empty string";
    
    public static final String KIIFILE_NOT_EXIST_CLOUD = "KiiFile doesn't exist in the cloud.";
    
    public static final String KIIFILE_FILE_NOT_EXIST = "File does not exist in path";
    
    public static final String KIIFILE_IN_WORK = "It is a working file.";
    
    public static final String KIIFILE_VALUE_NULL = "Value cannot be null.";

    // ********KiiBucket*************
    public static final String KIIBUCKET_NAME_INVALID = "KiiFileBucket name canot be include '-' and length must less than 65 character.";

    public static final String KIIBUCKET_NAME_NULL = "bucketName canot be null.";

    public static final String KIIBUCKET_NO_LOGIN = "No login user";

    public static final String KIIBUCKET_NO_GROUP_ID = "Group ID is null";

    public static final String KIIBUCKET_UNKNOWN_SCOPE = "Unknown scope";

    // ********KiiSocial*************

    public static final String KIISOCIAL_NO_ACTIVITY = "SocialNetworkConnection called activity is nothing or finished.";

    public static final String KIISOCIAL_FACEBOOK_NOT_INITIALIZE = "KiiFacebookConnect not initialized.";

    public static final String KIISOCIAL_CONSUMERKEY_NULL = "SocialNetwork consumerkey is null or empty";

    public static final String KIISOCIAL_NETWORK_NULL = "SocialNetwork is null";

    public static final String KIISOCIAL_NETWORK_INVALID = "Invalid SocialNetwork";

    // ********KIIUSER*************
    public static final String KIIUSER_NEW_PASSWORD_INVALID = "Invalid password format for new:";

    public static final String KIIUSER_OLD_PASSWORD_INVALID = "Invalid password format for old:";
    
    public static final String KIIUSER_PASSWORD_INVALID = "Invalid password format:";

    public static final String KIIUSER_DISPLAYNAME_INVALID = "Invalid displayName format:";

    public static final String KIIUSER_REGISTER_EMPTY = "Username or email or phone cannot be empty";

    public static final String KIIUSER_LOGIN_EMPTY = "Login or/and Password cannot be empty";

    public static final String KIIUSER_EMAIL_FORMAT_INVALID = "Invalid Email format:";

    public static final String KIIUSER_PHONE_FORMAT_INVALID = "Invalid Phone format:";

    public static final String KIIUSER_EMAIL_EMPTY = "Email cannot be empty";

    public static final String KIIUSER_PHONE_EMPTY = "Phone cannot be empty";

    public static final String KIIUSER_VERIFICATION_CODE_EMPTY = "Verification code cannot be empty";

    public static final String KIIUSER_COUNTRY_INVALID = "Invalid country format:";

    public static final String KIIUSER_USERNAME_INVALID = "Invalid username format:";

    public static final String KIIUSER_PASSWORD_NULL = "Password cannot be null.";

    /**
     * Expresses the same missing-identifier case as KIIBASEOBJECT_NO_ID, with the longer wording
     * also used by KIIGROUP_NO_ID.
     */
    public static final String KIIUSER_NO_ID = "Object doesn't exist in the cloud, missing unique identifier.";

    public static final String KIIUSER_NOT_MODIFY_PWD = "Cannot update password except owner";

    public static final String KIIUSER_NOT_MODIFY = "Cannot update except owner.";

    public static final String KIIUSER_URL_IS_NULL = "Input uri is null";

    public static final String KIIUSER_URI_NO_SUPPORT = "Do not support this uri:";

    public static final String KIIUSER_DATA_PROBLEM = "The current user data has problem";

    // ********KIIGROUP*************
    public static final String KIIGROUP_NAME_NULL = "Group name is null";

    public static final String KIIGROUP_URI_NO_SUPPORT = "Do not support this uri:";

    public static final String KIIGROUP_NO_ID = "Group doesn't exist in the cloud, missing unique identifier.";
    
    public static final String KIIGROUP_URL_IS_NULL = "Input uri is null";

	public static final String KIIGROUP_NOT_SAVED = "Group is not saved.";
	
	/**
	 * Written final static rather than static final; Java treats both modifier orders the same.
	 */
	public final static String KIIRAWDATA_DATA_EMPTY = "Data cannot be empty or null";

}
