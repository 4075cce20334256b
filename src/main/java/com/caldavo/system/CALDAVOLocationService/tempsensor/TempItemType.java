/*
 * Temperature item kinds, each tied to the server's WorkType code and a display label.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public enum TempItemType {
    FROZEN("1", "冷凍測定アイテム"),
    REFRIGERATED("2", "冷蔵測定アイテム");

    /**
     * Matches the code exactly; null or unknown codes give an empty result.
     */
    public static Optional<TempItemType> parse(String workType) {
        return Arrays.stream(TempItemType.values())
                .filter(x -> StringUtils.equals(workType, x.workType))
                .findFirst();

    }

    private final String workType;
    private final String display;

    TempItemType(@NonNull String workType, @NonNull String display) {
        this.workType = workType;
        this.display = display;
    }

    public String getWorkType() {
        return workType;
    }

    public String getDisplay() {
        return display;
    }
}
