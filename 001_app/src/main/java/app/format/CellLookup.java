package app.format;

public final class CellLookup {
}
