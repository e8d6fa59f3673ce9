package com.eldatra.bootstrap.components;

/**
 * Strategy employed in the case of a duplicate file.
 *
 */
public enum DuplicateFileStrategyEnum {
    unique, // cannot exist > 1 times
    overwrite, // overwrite previous file(s)
    overwriteEvenIfOlder, // overwrite even if older
    mergereplaceduplicatekeys, // merge file, overwriting properties specified previously
    mergeaddduplicatekeys; // merge file, adding duplicate keys

    /**
     * True only for the two merge constants; the overwrite strategies never merge.
     */
    public boolean isMerge() {
        return isMergeReplaceDuplicateKeys() || isMergeAddDuplicateKeys();
    }

    public boolean isMergeReplaceDuplicateKeys() {
        return this == mergereplaceduplicatekeys;
    }

    public boolean isMergeAddDuplicateKeys() {
        return this == mergeaddduplicatekeys;
    }

    /**
     * Depends only on the file type, not on this strategy: only xml and properties files can be
     * merged.
     */
    public boolean fileTypeCanBeMerged(FileTypeEnum fileType) {
        return fileType.isXml() || fileType.isProperties();
    }

}
