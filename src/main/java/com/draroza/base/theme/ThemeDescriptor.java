package com.draroza.base.theme;

// Names one themable screen part: its theme.json key string, its per-view key names and view ids
// (string-array and id array of equal length), and an optional attr map used in night mode.
public final class ThemeDescriptor
{
    public final int nameRes;
    public final int namesRes;
    public final int idsRes;
    public int nightRes;

    public ThemeDescriptor(int nameRes, int namesRes, int idsRes)
    {
        this.nameRes = nameRes;
        this.namesRes = namesRes;
        this.idsRes = idsRes;
    }
}
