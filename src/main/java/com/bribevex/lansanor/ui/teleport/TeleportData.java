/*
 * Parses a binary teleport listing from a LansanorUiReader into a list of categories and a list of
 * destinations, and indexes both by id. The static read method reads a revision, then a bounded
 * number of categories and destinations. It rejects reserved or repeated category ids, repeated
 * destination ids, and destinations whose category was not listed. It then hands the lists to the
 * private constructor, which builds the id maps and fills in each category's count.
 */
package com.bribevex.lansanor.ui.teleport;

import com.bribevex.lansanor.ui.LansanorUiReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The loaded teleport list.
 */
public final class TeleportData {

  /** A grouping of destinations. Counts are filled in when the data is built. */
  public static final class Category {
    public final int id;
    public final String name;
    public final String subtitle;
    public final int icon;

    /**
     * Starts at zero and is raised by one for each destination whose category field matches this
     * id; read leaves it unchanged after construction.
     */
    public int count;

    Category(final int id, final String name, final String subtitle, final int icon) {
      this.id = id;
      this.name = name;
      this.subtitle = subtitle;
      this.icon = icon;
    }
  }

  /** A place you can be sent to. */
  public static final class Destination {
    public final int id;
    public final int category;
    public final String name;
    public final String description;
    public final int icon;
    public final int wildLevel;
    public final int flags;

    // Pre-lowercased for searching.
    final String searchName;
    final String searchText;

    Destination(final int id, final int category, final String name, final String description,
        final int icon, final int wildLevel, final int flags, final String categoryName) {
      this.id = id;
      this.category = category;
      this.name = name;
      this.description = description;
      this.icon = icon;
      this.wildLevel = wildLevel;
      this.flags = flags;
      this.searchName = name.toLowerCase();
      // Joins name, description and the owning category's name with spaces, so one substring test
      // can match any of the three.
      this.searchText = (name + " " + description + " " + categoryName).toLowerCase();
    }

    /**
     * Flags is a bit set: bit 0 is multi, bit 1 pvp, bit 2 needsConfirmation; for example, flags 5
     * (binary 101) gives multi and needsConfirmation but not pvp.
     */
    public boolean multi() {
      return (flags & 1) != 0;
    }

    public boolean pvp() {
      return (flags & 2) != 0;
    }

    public boolean needsConfirmation() {
      return (flags & 4) != 0;
    }
  }

  public final int revision;
  public final List<Category> categories;
  public final List<Destination> destinations;

  /**
   * Filled once in the constructor and never changed afterwards, so get and category are plain
   * lookups.
   */
  private final Map<Integer, Destination> byId = new HashMap<>();
  private final Map<Integer, Category> categoryById = new HashMap<>();

  private TeleportData(final int revision, final List<Category> categories,
      final List<Destination> destinations) {
    this.revision = revision;
    this.categories = categories;
    this.destinations = destinations;

    for (final Category category : categories) {
      categoryById.put(category.id, category);
    }
    for (final Destination destination : destinations) {
      byId.put(destination.id, destination);
      // A destination made through read always finds its category here, because read requires the
      // category id to be in names first.
      final Category category = categoryById.get(destination.category);
      if (category != null) {
        category.count++;
      }
    }
  }

  /**
   * Returns null when no destination has this id, since HashMap.get yields null for a missing key.
   */
  public Destination get(final int id) {
    return byId.get(id);
  }

  public Category category(final int id) {
    return categoryById.get(id);
  }

  /** Reads a listing, validating as it goes. */
  public static TeleportData read(final LansanorUiReader in) throws LansanorUiReader.MalformedException {
    final int revision = in.u16();

    final int categoryCount = in.count8(16);
    final List<Category> categories = new ArrayList<>(categoryCount);
    // Maps category id to name; it serves both as the set of ids already used and as the source of
    // the category name for each destination's search text.
    final Map<Integer, String> names = new HashMap<>();
    for (int i = 0; i < categoryCount; i++) {
      final int id = in.u8();
      final String name = in.str(20);
      final String subtitle = in.str(80);
      final int icon = in.u16();
      // Ids 250 and 251 are reserved and may not be used by a category.
      if (id == 250 || id == 251 || names.containsKey(id)) {
        throw new LansanorUiReader.MalformedException("bad category id " + id);
      }
      names.put(id, name);
      categories.add(new Category(id, name, subtitle, icon));
    }

    final int destinationCount = in.count16(400);
    final List<Destination> destinations = new ArrayList<>(destinationCount);
    final Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < destinationCount; i++) {
      final int id = in.u16();
      final int category = in.u8();
      final String name = in.str(40);
      final String description = in.str(220);
      final int icon = in.u16();
      final int wildLevel = in.u8();
      final int flags = in.u8();
      // seen.add returns false on a repeated id, so the second destination with that id throws;
      // categories are all read first, so a destination can only name one listed above it.
      if (!seen.add(id) || !names.containsKey(category)) {
        throw new LansanorUiReader.MalformedException("bad destination " + id);
      }
      destinations.add(new Destination(id, category, name, description, icon, wildLevel, flags,
          names.get(category)));
    }
    // Counts are not in the stream; the constructor derives them from the validated destinations.
    return new TeleportData(revision, categories, destinations);
  }
}
