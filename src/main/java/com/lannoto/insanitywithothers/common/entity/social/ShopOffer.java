/*
 * Prices trading with mimic shopkeepers in emeralds: fixed per-role catalogues, a per-mimic market
 * built from them, what a mimic will pay the player, and adjustments for relationship, mood and
 * traits. dynamicOffersFor is the main path. It merges faction-warehouse stock, then the role
 * catalogue thinned by dealsIn and ShopStall.available with hashed and scarcity-scaled prices,
 * then buy-only needs from buyNeedsFor. Buy prices start from baseValue, roleInterest and
 * BUY_MARGIN, and priceFor adds a drift seeded by mimic, item and game day. All randomness comes
 * from java.util.Random seeded by hash codes, so the same inputs repeat the same prices, and every
 * method is static with no state kept between calls.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;

/**
 * A purchasable offer: what the shopkeeper sells to the player (sellPrice) and what
 * it pays a player for that item (buyPrice), in emeralds.
 */
public class ShopOffer {
  /**
   * All fields are final, so an offer never changes once built. dynamicOffersFor makes new offers
   * with adjusted prices and stock instead of editing catalogue entries. A sellPrice of 0 marks a
   * buy-only need: sellerNear skips such offers when it looks for sellers.
   */
  public final Item item;
  /** Emeralds the player pays the shopkeeper (buying). */
  public final int sellPrice;
  /** Emeralds the shopkeeper pays the player (selling). */
  public final int buyPrice;
  /** Stock offered. */
  public final int stock;
  /** Share of an item's worth a mimic pays when buying it from the player. */
  public static final double BUY_MARGIN = 0.45;

  /**
   * Catalogue entries and buy needs use this form, so their stock is 0 until dynamicOffersFor or
   * factionStoreOffers builds an offer that carries a counted amount.
   */
  public ShopOffer(Item item, int sellPrice, int buyPrice) {
    this(item, sellPrice, buyPrice, 0);
  }

  /**
   * No argument is checked, so zero or negative prices and stock are stored exactly as given.
   */
  public ShopOffer(Item item, int sellPrice, int buyPrice, int stock) {
    this.item = item;
    this.sellPrice = sellPrice;
    this.buyPrice = buyPrice;
    this.stock = stock;
  }

  /**
   * Cheap, low-value things sell in bundles. Returns how many units one purchase
   * includes for a given unit price; the bundle costs unitPrice × that many, so the
   * per-unit value the offer represents is unchanged.
   */
  public static int bundleFor(int unitPrice) {
    // Worked cases: a unit price of 1 (or 0 or negative) gives 8 units, 2 gives 4, 3 gives 3, 4 to
    // 6 give 2, and 7 or more give 1.
    if (unitPrice <= 1) return 8;
    if (unitPrice == 2) return 4;
    if (unitPrice == 3) return 3;
    if (unitPrice <= 6) return 2;
    return 1;
  }

  /** Bundle price in emeralds. */
  public static int bundlePrice(int unitPrice) {
    // Examples: unit 1 gives 8, unit 2 gives 8, unit 3 gives 9, unit 5 gives 10, and unit 7 gives
    // 7. The floor of 1 only matters for a unit price of 0 or below, which would otherwise give a
    // free or negative bundle.
    return Math.max(1, unitPrice * bundleFor(unitPrice));
  }

  /** Which roles run a stall. */
  public static boolean roleHasShop(MimicRole role) {
    // These are the same nineteen roles that have a case in offersFor, so a role added to one
    // switch needs the other kept in step. A null role makes the switch throw
    // NullPointerException.
    return switch (role) {
      case MERCHANT, FARMER, HUNTER, BUILDER, HEALER, SCHOLAR, COOK, WAITER,
          LUMBERJACK, FISHER, FLORIST, BARD, MINER, BLACKSMITH, CRAFTER,
          STABLE_MASTER, THIEF, EXPLORER, LEADER -> true;
      default -> false;
    };
  }

  /** Base catalogue each role's stall sells; empty for roles without one. */
  public static List<ShopOffer> offersFor(MimicRole role) {
    // A new list is built on every call, so a caller may change it without touching the catalogue.
    // factionStoreOffers calls this once for each distinct item it prices.
    List<ShopOffer> o = new ArrayList<>();
    // A null role throws here. Roles with no case, such as GUARD and MERCENARY, fall to the empty
    // default and get an empty list.
    switch (role) {
      case MERCHANT -> { // General store: the all-rounder.
        // Within this class only each entry's item and sellPrice are read. dynamicOffersFor
        // derives its own buy price as half the adjusted sell price, so the buyPrice column has no
        // effect on that path.
        o.add(new ShopOffer(Items.f_42406_, 2, 1));
        o.add(new ShopOffer(Items.f_42416_, 6, 3));
        o.add(new ShopOffer(Items.f_42417_, 9, 4));
        o.add(new ShopOffer(Items.f_42415_, 27, 12));
        o.add(new ShopOffer(Items.f_41837_, 1, 1));
        o.add(new ShopOffer(Items.f_42594_, 1, 1));
        o.add(new ShopOffer(Items.f_42000_, 1, 1));
        o.add(new ShopOffer(Items.f_42616_, 18, 9));
      }
      case FARMER -> { // Harvest stand.
        o.add(new ShopOffer(Items.f_42406_, 2, 1));
        o.add(new ShopOffer(Items.f_42405_, 1, 1));
        o.add(new ShopOffer(Items.f_42619_, 1, 1));
        o.add(new ShopOffer(Items.f_42620_, 1, 1));
        o.add(new ShopOffer(Items.f_42410_, 2, 1));
        o.add(new ShopOffer(Items.f_42521_, 1, 1));
        o.add(new ShopOffer(Items.f_42404_, 1, 1));
        o.add(new ShopOffer(Items.f_42732_, 1, 1));
        o.add(new ShopOffer(Items.f_42733_, 1, 1));
        o.add(new ShopOffer(Items.f_42046_, 2, 1));
        o.add(new ShopOffer(Items.f_42577_, 1, 1));
        o.add(new ShopOffer(Items.f_42575_, 1, 1));
        o.add(new ShopOffer(Items.f_42578_, 1, 1));
        o.add(new ShopOffer(Items.f_42129_, 3, 1));
        o.add(new ShopOffer(Items.f_42579_, 2, 1));
        o.add(new ShopOffer(Items.f_42485_, 2, 1));
        o.add(new ShopOffer(Items.f_42581_, 2, 1));
        o.add(new ShopOffer(Items.f_42658_, 2, 1));
        o.add(new ShopOffer(Items.f_42455_, 4, 1));
        o.add(new ShopOffer(Items.f_41870_, 2, 1));
        o.add(new ShopOffer(Items.f_42454_, 2, 1));
        o.add(new ShopOffer(Items.f_42499_, 2, 1));
      }
      case HUNTER -> { // Tracker.
        o.add(new ShopOffer(Items.f_42580_, 3, 1));
        o.add(new ShopOffer(Items.f_42486_, 3, 1));
        o.add(new ShopOffer(Items.f_42582_, 2, 1));
        o.add(new ShopOffer(Items.f_42659_, 2, 1));
        o.add(new ShopOffer(Items.f_42698_, 2, 1));
        o.add(new ShopOffer(Items.f_42454_, 2, 1));
        o.add(new ShopOffer(Items.f_42402_, 1, 1));
        o.add(new ShopOffer(Items.f_41870_, 2, 1));
        o.add(new ShopOffer(Items.f_42500_, 1, 1));
        o.add(new ShopOffer(Items.f_42401_, 1, 1));
        o.add(new ShopOffer(Items.f_42649_, 1, 1));
        o.add(new ShopOffer(Items.f_42584_, 12, 5));
        o.add(new ShopOffer(Items.f_42403_, 3, 1));
        o.add(new ShopOffer(Items.f_42591_, 2, 1));
        o.add(new ShopOffer(Items.f_42583_, 1, 1));
        o.add(new ShopOffer(Items.f_42412_, 1, 1));
        o.add(new ShopOffer(Items.f_42518_, 3, 1));
      }
      case BUILDER -> { // Construction yard.
        o.add(new ShopOffer(Items.f_42018_, 2, 1));
        o.add(new ShopOffer(Items.f_42647_, 1, 1));
        o.add(new ShopOffer(Items.f_41904_, 2, 1));
        o.add(new ShopOffer(Items.f_41995_, 3, 1));
        o.add(new ShopOffer(Items.f_42342_, 2, 1));
        o.add(new ShopOffer(Items.f_41905_, 1, 1));
        o.add(new ShopOffer(Items.f_42594_, 1, 1));
        o.add(new ShopOffer(Items.f_41856_, 2, 1));
        o.add(new ShopOffer(Items.f_41965_, 2, 1));
        o.add(new ShopOffer(Items.f_42092_, 2, 1));
        o.add(new ShopOffer(Items.f_42027_, 1, 1));
        o.add(new ShopOffer(Items.f_42000_, 1, 1));
        o.add(new ShopOffer(Items.f_42755_, 2, 1));
        o.add(new ShopOffer(Items.f_42095_, 2, 1));
      }
      case HEALER -> { // Apothecary's.
        o.add(new ShopOffer(Items.f_42436_, 36, 12));
        o.add(new ShopOffer(Items.f_42677_, 6, 2));
        o.add(new ShopOffer(Items.f_42787_, 3, 1));
        o.add(new ShopOffer(Items.f_42455_, 4, 1));
        o.add(new ShopOffer(Items.f_42780_, 2, 1));
        o.add(new ShopOffer(Items.f_42590_, 1, 1));
        o.add(new ShopOffer(Items.f_42546_, 10, 4));
        o.add(new ShopOffer(Items.f_42588_, 8, 3));
      }
      case SCHOLAR -> { // Bookshop.
        o.add(new ShopOffer(Items.f_42517_, 3, 1));
        o.add(new ShopOffer(Items.f_42516_, 1, 1));
        o.add(new ShopOffer(Items.f_41997_, 6, 2));
        o.add(new ShopOffer(Items.f_42612_, 9, 3));
        o.add(new ShopOffer(Items.f_42614_, 4, 1));
        o.add(new ShopOffer(Items.f_42532_, 1, 1));
        o.add(new ShopOffer(Items.f_42676_, 3, 1));
        o.add(new ShopOffer(Items.f_42522_, 6, 2));
      }
      case COOK -> { // Cook's counter.
        o.add(new ShopOffer(Items.f_42406_, 2, 1));
        o.add(new ShopOffer(Items.f_42572_, 1, 1));
        o.add(new ShopOffer(Items.f_42502_, 9, 4));
        o.add(new ShopOffer(Items.f_42687_, 4, 2));
        o.add(new ShopOffer(Items.f_42674_, 2, 1));
        o.add(new ShopOffer(Items.f_42580_, 3, 1));
        o.add(new ShopOffer(Items.f_42582_, 2, 1));
        o.add(new ShopOffer(Items.f_42486_, 3, 1));
        o.add(new ShopOffer(Items.f_42400_, 3, 1));
        o.add(new ShopOffer(Items.f_42787_, 3, 1));
      }
      case WAITER -> { // The tavern.
        o.add(new ShopOffer(Items.f_42406_, 2, 1));
        o.add(new ShopOffer(Items.f_42580_, 3, 1));
        o.add(new ShopOffer(Items.f_42400_, 3, 1));
        o.add(new ShopOffer(Items.f_42674_, 2, 1));
        o.add(new ShopOffer(Items.f_42582_, 2, 1));
        o.add(new ShopOffer(Items.f_42572_, 1, 1));
        o.add(new ShopOffer(Items.f_42687_, 4, 2));
        o.add(new ShopOffer(Items.f_42787_, 3, 1));
        o.add(new ShopOffer(Items.f_42455_, 4, 1));
        o.add(new ShopOffer(Items.f_42780_, 2, 1));
      }
      case LUMBERJACK -> { // Timber yard.
        o.add(new ShopOffer(Items.f_41837_, 1, 1));
        o.add(new ShopOffer(Items.f_42647_, 1, 1));
        o.add(new ShopOffer(Items.f_42398_, 1, 1));
        o.add(new ShopOffer(Items.f_42009_, 4, 2));
        o.add(new ShopOffer(Items.f_42768_, 4, 2));
        o.add(new ShopOffer(Items.f_41960_, 3, 1));
        o.add(new ShopOffer(Items.f_42342_, 3, 1));
        o.add(new ShopOffer(Items.f_42038_, 2, 1));
        o.add(new ShopOffer(Items.f_41963_, 2, 1));
        o.add(new ShopOffer(Items.f_42438_, 2, 1));
        o.add(new ShopOffer(Items.f_42453_, 6, 2));
      }
      case FISHER -> { // Riverbank stall.
        o.add(new ShopOffer(Items.f_42526_, 2, 1));
        o.add(new ShopOffer(Items.f_42527_, 2, 1));
        o.add(new ShopOffer(Items.f_42530_, 3, 1));
        o.add(new ShopOffer(Items.f_42531_, 3, 1));
        o.add(new ShopOffer(Items.f_42528_, 4, 2));
        o.add(new ShopOffer(Items.f_42529_, 4, 2));
        o.add(new ShopOffer(Items.f_42532_, 1, 1));
        o.add(new ShopOffer(Items.f_42523_, 6, 2));
        o.add(new ShopOffer(Items.f_42094_, 2, 1));
        o.add(new ShopOffer(Items.f_42656_, 18, 6));
      }
      case FLORIST -> { // Flower shop.
        o.add(new ShopOffer(Items.f_41940_, 1, 1));
        o.add(new ShopOffer(Items.f_41939_, 1, 1));
        o.add(new ShopOffer(Items.f_41949_, 1, 1));
        o.add(new ShopOffer(Items.f_41948_, 1, 1));
        o.add(new ShopOffer(Items.f_41941_, 2, 1));
        o.add(new ShopOffer(Items.f_41942_, 2, 1));
        o.add(new ShopOffer(Items.f_42208_, 2, 1));
        o.add(new ShopOffer(Items.f_42206_, 2, 1));
        o.add(new ShopOffer(Items.f_42799_, 2, 1));
        o.add(new ShopOffer(Items.f_42801_, 2, 1));
        o.add(new ShopOffer(Items.f_42800_, 2, 1));
        o.add(new ShopOffer(Items.f_42404_, 1, 1));
        o.add(new ShopOffer(Items.f_42499_, 2, 1));
        o.add(new ShopOffer(Items.f_42618_, 2, 1));
      }
      case BARD -> { // Music shop.
        o.add(new ShopOffer(Items.f_42752_, 14, 6));
        o.add(new ShopOffer(Items.f_42701_, 14, 6));
        o.add(new ShopOffer(Items.f_42702_, 18, 8));
        o.add(new ShopOffer(Items.f_42703_, 18, 8));
        o.add(new ShopOffer(Items.f_42704_, 18, 8));
        o.add(new ShopOffer(Items.f_42705_, 18, 8));
        o.add(new ShopOffer(Items.f_42706_, 18, 8));
        o.add(new ShopOffer(Items.f_42707_, 18, 8));
        o.add(new ShopOffer(Items.f_42708_, 18, 8));
        o.add(new ShopOffer(Items.f_42709_, 18, 8));
        o.add(new ShopOffer(Items.f_42710_, 22, 9));
        o.add(new ShopOffer(Items.f_42711_, 22, 9));
        o.add(new ShopOffer(Items.f_186363_, 27, 12));
        o.add(new ShopOffer(Items.f_42712_, 36, 15));
        o.add(new ShopOffer(Items.f_41984_, 9, 4));
        o.add(new ShopOffer(Items.f_41859_, 4, 2));
      }
      case MINER -> { // Ore cart.
        o.add(new ShopOffer(Items.f_42413_, 1, 1));
        o.add(new ShopOffer(Items.f_151050_, 3, 1));
        o.add(new ShopOffer(Items.f_151051_, 2, 1));
        o.add(new ShopOffer(Items.f_151053_, 6, 3));
        o.add(new ShopOffer(Items.f_151049_, 4, 2));
        o.add(new ShopOffer(Items.f_42534_, 4, 2));
        o.add(new ShopOffer(Items.f_42451_, 2, 1));
        o.add(new ShopOffer(Items.f_42594_, 1, 1));
        o.add(new ShopOffer(Items.f_41905_, 1, 1));
        o.add(new ShopOffer(Items.f_41958_, 1, 1));
        o.add(new ShopOffer(Items.f_42064_, 1, 1));
        o.add(new ShopOffer(Items.f_42170_, 1, 1));
        o.add(new ShopOffer(Items.f_151048_, 1, 1));
        o.add(new ShopOffer(Items.f_151047_, 2, 1));
        o.add(new ShopOffer(Items.f_151035_, 1, 1));
        o.add(new ShopOffer(Items.f_41832_, 1, 1));
        o.add(new ShopOffer(Items.f_42484_, 1, 1));
        o.add(new ShopOffer(Items.f_42000_, 1, 1));
      }
      case BLACKSMITH -> { // Forge.
        o.add(new ShopOffer(Items.f_42416_, 6, 3));
        o.add(new ShopOffer(Items.f_42417_, 9, 4));
        o.add(new ShopOffer(Items.f_151052_, 3, 1));
        o.add(new ShopOffer(Items.f_42749_, 1, 1));
        o.add(new ShopOffer(Items.f_42025_, 2, 1));
        o.add(new ShopOffer(Items.f_42026_, 3, 1));
        o.add(new ShopOffer(Items.f_42446_, 6, 2));
        o.add(new ShopOffer(Items.f_42740_, 8, 3));
        o.add(new ShopOffer(Items.f_42146_, 40, 18));
        o.add(new ShopOffer(Items.f_42773_, 5, 2));
        o.add(new ShopOffer(Items.f_42775_, 5, 2));
        o.add(new ShopOffer(Items.f_42544_, 12, 5));
        o.add(new ShopOffer(Items.f_42383_, 10, 4));
        o.add(new ShopOffer(Items.f_42385_, 12, 5));
        o.add(new ShopOffer(Items.f_42386_, 12, 5));
        o.add(new ShopOffer(Items.f_42384_, 6, 2));
        o.add(new ShopOffer(Items.f_42387_, 8, 3));
        o.add(new ShopOffer(Items.f_42468_, 14, 6));
        o.add(new ShopOffer(Items.f_42469_, 22, 9));
        o.add(new ShopOffer(Items.f_42470_, 20, 8));
        o.add(new ShopOffer(Items.f_42471_, 12, 5));
      }
      case CRAFTER -> { // Crafting shop.
        o.add(new ShopOffer(Items.f_41960_, 3, 1));
        o.add(new ShopOffer(Items.f_42009_, 4, 2));
        o.add(new ShopOffer(Items.f_42768_, 4, 2));
        o.add(new ShopOffer(Items.f_41962_, 3, 1));
        o.add(new ShopOffer(Items.f_41963_, 2, 1));
        o.add(new ShopOffer(Items.f_42000_, 1, 1));
        o.add(new ShopOffer(Items.f_42398_, 1, 1));
        o.add(new ShopOffer(Items.f_42399_, 1, 1));
        o.add(new ShopOffer(Items.f_42574_, 6, 2));
        o.add(new ShopOffer(Items.f_42409_, 6, 2));
        o.add(new ShopOffer(Items.f_42617_, 3, 1));
        o.add(new ShopOffer(Items.f_42487_, 3, 1));
        o.add(new ShopOffer(Items.f_42719_, 4, 2));
        o.add(new ShopOffer(Items.f_42771_, 4, 2));
        o.add(new ShopOffer(Items.f_42772_, 4, 2));
        o.add(new ShopOffer(Items.f_42340_, 2, 1));
        o.add(new ShopOffer(Items.f_42412_, 1, 1));
        o.add(new ShopOffer(Items.f_42503_, 6, 2));
        o.add(new ShopOffer(Items.f_41997_, 6, 2));
      }
      case STABLE_MASTER -> { // Stable.
        o.add(new ShopOffer(Items.f_42655_, 4, 2));
        o.add(new ShopOffer(Items.f_42450_, 14, 7));
        o.add(new ShopOffer(Items.f_42651_, 12, 6));
        o.add(new ShopOffer(Items.f_42656_, 8, 4));
        o.add(new ShopOffer(Items.f_42677_, 6, 3));
        o.add(new ShopOffer(Items.f_42129_, 3, 1));
        o.add(new ShopOffer(Items.f_42405_, 1, 1));
      }
      // Items this stall shares with the merchant's list are cheaper here, for example f_42415_ at
      // 18 against 27 and f_42417_ at 6 against 9.
      case THIEF -> { // Fence.
        o.add(new ShopOffer(Items.f_42616_, 12, 6));
        o.add(new ShopOffer(Items.f_42417_, 6, 3));
        o.add(new ShopOffer(Items.f_42587_, 1, 1));
        o.add(new ShopOffer(Items.f_42415_, 18, 9));
        o.add(new ShopOffer(Items.f_42416_, 4, 2));
        o.add(new ShopOffer(Items.f_42534_, 2, 1));
        o.add(new ShopOffer(Items.f_42406_, 1, 1));
        o.add(new ShopOffer(Items.f_42383_, 6, 3));
        o.add(new ShopOffer(Items.f_42385_, 8, 3));
        o.add(new ShopOffer(Items.f_42584_, 8, 3));
        o.add(new ShopOffer(Items.f_42450_, 9, 4));
        o.add(new ShopOffer(Items.f_42656_, 5, 2));
        o.add(new ShopOffer(Items.f_42655_, 2, 1));
        o.add(new ShopOffer(Items.f_42517_, 2, 1));
      }
      case EXPLORER -> { // Outfitter for adventurers.
        o.add(new ShopOffer(Items.f_42676_, 3, 1));
        o.add(new ShopOffer(Items.f_42522_, 6, 2));
        o.add(new ShopOffer(Items.f_151059_, 10, 4));
        o.add(new ShopOffer(Items.f_42584_, 12, 5));
        o.add(new ShopOffer(Items.f_42656_, 18, 6));
        o.add(new ShopOffer(Items.f_42450_, 14, 7));
        o.add(new ShopOffer(Items.f_42436_, 36, 12));
        o.add(new ShopOffer(Items.f_42715_, 14, 6));
        o.add(new ShopOffer(Items.f_41999_, 4, 2));
        o.add(new ShopOffer(Items.f_42403_, 3, 1));
        o.add(new ShopOffer(Items.f_42616_, 18, 9));
        o.add(new ShopOffer(Items.f_42499_, 2, 1));
        o.add(new ShopOffer(Items.f_42580_, 3, 1));
        o.add(new ShopOffer(Items.f_42000_, 1, 1));
      }
      // The large prices here, such as 243 and 162, pass through the same scaling as any other
      // entry. With a factor up to 1.35 and a scarcity of up to 1.5, a 243 entry can reach about
      // 492.
      case LEADER -> { // Treasury.
        o.add(new ShopOffer(Items.f_42417_, 9, 4));
        o.add(new ShopOffer(Items.f_42587_, 1, 1));
        o.add(new ShopOffer(Items.f_41912_, 81, 36));
        o.add(new ShopOffer(Items.f_42415_, 27, 12));
        o.add(new ShopOffer(Items.f_41959_, 243, 108));
        o.add(new ShopOffer(Items.f_42616_, 18, 9));
        o.add(new ShopOffer(Items.f_42110_, 162, 72));
        o.add(new ShopOffer(Items.f_42534_, 4, 2));
        o.add(new ShopOffer(Items.f_151049_, 4, 2));
      }
      default -> {
      }
    }
    return o;
  }

  /** Whether this mimic stocks the item at all: a stable hash of (mimic, item). */
  private static boolean dealsIn(PlayerMimic mimic, Item item) {
    // The debug flag is checked before any hashing, so a debug shopkeeper's catalogue is never
    // thinned.
    if (mimic.isDebugShopkeeper()) return true; // debug shopkeeper deals in everything
    // An int hashCode times a long literal is computed in long, so the products do not wrap at 32
    // bits. The same mimic and item always give the same answer. The item's multiplier must not be
    // a multiple of 3 (40503 was), or the item drops out of the residue below and a mimic deals in
    // all of its catalogue or none of it.
    long h = mimic.m_20148_().hashCode() * 2654435761L
        + BuiltInRegistries.f_257033_.m_7981_(item).hashCode() * 40507L;
    return Math.floorMod(h, 3) != 0; // about two thirds of the catalogue
  }

  /** What kind of goods this mimic personally buys and prices. */
  public enum BuyerType {
    /**
     * buyerTypeOf picks a hashed type by ordinal modulo the constant count. Adding, removing or
     * reordering constants therefore reassigns the type of every mimic that lacks a fixed role
     * mapping.
     */
    TOOLS("tools and weapons"),
    MATERIALS("building materials"),
    FOOD("food"),
    VALUABLES("valuables"),
    MUSIC("music discs"),
    GEAR_UPGRADE("better weapons and armour than I already carry"),
    NOTHING("nothing");

    /**
     * A display phrase. The GEAR_UPGRADE label is worded in the first person, so it reads as the
     * mimic speaking.
     */
    public final String label;
    BuyerType(String label) { this.label = label; }
  }

  /** Gear tier of an item; 0 = not armour/weapon. */
  public static int gearTier(net.minecraft.world.item.Item item) {
    // Tier comes only from the prefix of the registry path, checked from highest to lowest. Any
    // item whose path starts with one of these prefixes gets a tier, whether or not it is gear;
    // callers such as baseValue and wantsToBuy check isWarGear or TieredItem first. Example: a
    // path starting "chainmail_" returns 3.
    String path = BuiltInRegistries.f_257033_.m_7981_(item).m_135815_();
    if (path.startsWith("netherite_")) return 5;
    if (path.startsWith("diamond_")) return 4;
    if (path.startsWith("iron_") || path.startsWith("chainmail_")) return 3;
    if (path.startsWith("stone_") || path.startsWith("golden_")) return 2;
    if (path.startsWith("wooden_") || path.startsWith("leather_")) return 1;
    return 0;
  }

  /** Is this a weapon or armour piece at all? */
  public static boolean isWarGear(net.minecraft.world.item.Item item) {
    // Axes count as war gear while other TieredItem tools do not. roleInterest relies on this
    // split, treating an item as a tool only when it is tiered and not war gear.
    return item instanceof net.minecraft.world.item.ArmorItem
        || item instanceof net.minecraft.world.item.SwordItem
        || item instanceof net.minecraft.world.item.AxeItem
        || item instanceof net.minecraft.world.item.BowItem
        || item instanceof net.minecraft.world.item.CrossbowItem;
  }

  /** Best gear tier the mimic is actually wearing/holding right now. */
  public static int wornTier(PlayerMimic mimic) {
    // Starts at 0, so a mimic with nothing equipped is tier 0. GEAR_UPGRADE then accepts any war
    // gear of tier 1 or higher.
    int best = 0;
    // Every equipment slot is scanned, hands included, and each stack that is not skipped by the
    // m_41619_() check is ranked by gearTier alone.
    for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
      net.minecraft.world.item.ItemStack st = mimic.m_6844_(slot);
      if (!st.m_41619_()) best = Math.max(best, gearTier(st.m_41720_()));
    }
    return best;
  }

  /** Deterministic per-mimic preference, unless their named role makes it obvious. */
  public static BuyerType buyerTypeOf(PlayerMimic mimic) {
    // The named roles below get a fixed type. Any other role, or a null role, falls through to the
    // hash pick at the end.
    MimicRole role = mimic.getRole();
    if (role != null) {
      switch (role) {
        case MERCHANT, THIEF -> { return BuyerType.VALUABLES; }
        case FARMER, HEALER, COOK, WAITER, STABLE_MASTER -> { return BuyerType.FOOD; }
        case HUNTER -> { return BuyerType.TOOLS; }
        case BUILDER, CRAFTER -> { return BuyerType.MATERIALS; }
        case BARD -> { return BuyerType.MUSIC; }
        case LEADER -> { return BuyerType.NOTHING; }
        case GUARD, MERCENARY -> { return BuyerType.GEAR_UPGRADE; }
        default -> {
        }
      }
    }
    // Math.floorMod keeps the index between 0 and the constant count minus 1 even when the hash
    // code is negative. With seven constants, a hash of -3 gives index 4.
    return BuyerType.values()[Math.floorMod(mimic.m_20148_().hashCode(), BuyerType.values().length)];
  }

  /** Whether this mimic would buy the item from the player at all. */
  public static boolean wantsToBuy(PlayerMimic mimic, Item item) {
    // A single-item stack is built only so that tag membership and food properties can be queried.
    ItemStack stack = new ItemStack(item);
    boolean fits = switch (buyerTypeOf(mimic)) {
      case TOOLS -> item instanceof TieredItem || item instanceof ArmorItem || item instanceof BowItem;
      case MATERIALS -> stack.m_204117_(ItemTags.f_13168_) || stack.m_204117_(ItemTags.f_13182_)
          || item == Items.f_42594_ || item == Items.f_41905_ || item == Items.f_42416_
          || item == Items.f_42398_ || stack.m_204117_(ItemTags.f_13169_);
      // Food properties are read with a null entity, so only the item's own food data decides.
      case FOOD -> item.getFoodProperties(stack, null) != null;
      case VALUABLES -> item == Items.f_42415_ || item == Items.f_42616_ || item == Items.f_42417_
          || item == Items.f_42587_ || item == Items.f_42534_ || item == Items.f_151049_
          || item == Items.f_42418_;
      case MUSIC -> stack.m_204117_(ItemTags.f_13158_);
      // The item counts only when it is war gear and strictly above the best tier already worn. A
      // mimic wearing tier 3 accepts tier 4 or 5, and one wearing tier 5 accepts nothing.
      case GEAR_UPGRADE -> isWarGear(item) && gearTier(item) > wornTier(mimic);
      case NOTHING -> false;
    };
    // Both checks must pass. A type match is still refused when the role's interest is 0, as it is
    // for LEADER on every item and for FLORIST on war gear.
    return fits && roleInterest(mimic.getRole(), item) > 0.0;
  }

  /** Rough worth of one item in emeralds; anchors what mimics pay for it. */
  public static int baseValue(Item item) {
    // These fixed values are checked first and win over every later rule, including the rarity
    // branch.
    if (item == Items.f_42418_) return 240;
    if (item == Items.f_42419_) return 60;
    if (item == Items.f_42415_) return 27;
    if (item == Items.f_42616_) return 18;
    if (item == Items.f_42417_) return 9;
    if (item == Items.f_42416_) return 6;
    if (item == Items.f_151052_) return 3;
    if (item == Items.f_151049_) return 4;
    if (item == Items.f_42534_) return 4;
    if (item == Items.f_42587_ || item == Items.f_42749_) return 1;
    // Gear is valued by tier: tier 0 or 1 is worth 3, 2 is worth 6, 3 is worth 20, 4 is worth 90
    // and 5 is worth 300, before the armour slot adjustment below.
    if (isWarGear(item) || item instanceof TieredItem) {
      int worth = switch (gearTier(item)) {
        case 2 -> 6;
        case 3 -> 20;
        case 4 -> 90;
        case 5 -> 300;
        default -> 3;
      };
      // Chest and leg pieces take more material.
      if (item instanceof ArmorItem armor) {
        // Integer maths truncates the result. Tier 3 chest: 20 * 8 / 5 = 32. Tier 3 legs: 20 * 7 /
        // 5 = 28. Tier 4 chest: 90 * 8 / 5 = 144. Tier 1 chest: 3 * 8 / 5 = 4.
        worth = switch (armor.m_40402_()) {
          case CHEST -> worth * 8 / 5;
          case LEGS -> worth * 7 / 5;
          default -> worth;
        };
      }
      return Math.max(1, worth);
    }
    ItemStack stack = new ItemStack(item);
    // Items that are not gear are valued by the stack's rarity: 60, 24 or 10 for the three named
    // levels, and 2 for anything else.
    int worth = switch (stack.m_41791_()) {
      case EPIC -> 60;
      case RARE -> 24;
      case UNCOMMON -> 10;
      default -> 2;
    };
    // Each of these lines only raises the value, to a floor for that item or tag, and never lowers
    // a higher rarity value. An item at 24 from rarity stays at 24 even where the floor here is
    // 14.
    if (item == Items.f_42584_) worth = Math.max(worth, 12);
    if (item == Items.f_42585_) worth = Math.max(worth, 14);
    if (item == Items.f_42586_) worth = Math.max(worth, 20);
    if (item == Items.f_42715_) worth = Math.max(worth, 14);
    if (item == Items.f_42450_) worth = Math.max(worth, 14);
    if (item == Items.f_42656_) worth = Math.max(worth, 18);
    if (item == Items.f_41999_) worth = Math.max(worth, 4);
    if (stack.m_204117_(ItemTags.f_13158_)) worth = Math.max(worth, 18);
    return Math.max(1, worth);
  }

  /** Default price paid for a wanted item: a share of its worth, kept below it where possible. */
  public static int wantedItemPrice(Item item) {
    int worth = baseValue(item);
    // Example: worth 27 gives round(12.15) = 12. For worth 1, the cap worth - 1 is 0, and the
    // outer max lifts the price back to 1, so the price equals the worth there.
    return Math.max(1, Math.min(worth - 1, (int) Math.round(worth * BUY_MARGIN)));
  }

  /** How keen a role is on an item; 0 means they won't buy it. No role = neutral 1.0. */
  public static double roleInterest(MimicRole role, Item item) {
    // A null role gives a neutral interest without building a stack. Every other role goes through
    // the item classification below.
    if (role == null) return 1.0;
    ItemStack stack = new ItemStack(item);
    boolean war = isWarGear(item);
    // Being war gear wins over being a tool, so an axe sets war and leaves tool false.
    boolean tool = item instanceof TieredItem && !war;
    boolean food = item.getFoodProperties(stack, null) != null;
    boolean metal = item == Items.f_42416_ || item == Items.f_42417_ || item == Items.f_151052_
        || item == Items.f_42418_ || item == Items.f_42749_ || item == Items.f_151050_
        || item == Items.f_151053_ || item == Items.f_151051_;
    boolean gem = item == Items.f_42415_ || item == Items.f_42616_ || item == Items.f_151049_
        || item == Items.f_42534_;
    boolean wood = stack.m_204117_(ItemTags.f_13182_) || stack.m_204117_(ItemTags.f_13168_);
    boolean disc = stack.m_204117_(ItemTags.f_13158_);
    boolean paper = item == Items.f_42517_ || item == Items.f_42516_ || item == Items.f_42532_
        || item == Items.f_42690_;
    // Each ternary is tried left to right, so the first true flag decides. An item that is both
    // metal and war gear gives BLACKSMITH 1.4, not 1.0.
    return switch (role) {
      case MERCHANT -> 0.95;
      case FARMER -> food ? 1.1 : tool ? 0.7 : 0.3;
      case HUNTER -> war || tool ? 0.9 : food ? 0.8 : 0.4;
      case BUILDER, CRAFTER -> wood || metal ? 1.1 : tool ? 0.8 : 0.5;
      case HEALER -> food ? 1.2 : 0.35;
      case SCHOLAR -> paper ? 1.4 : 0.35;
      case COOK, WAITER -> food ? 1.3 : 0.25;
      case LUMBERJACK -> wood ? 1.3 : tool ? 0.8 : 0.3;
      // FLORIST is the only role that refuses war gear while taking anything else at 0.4.
      case FLORIST -> war ? 0.0 : 0.4;
      case BARD -> disc ? 1.5 : 0.2;
      case MINER -> metal ? 1.1 : tool ? 0.8 : 0.3;
      case BLACKSMITH -> metal ? 1.4 : war ? 1.0 : tool ? 0.9 : 0.3;
      case STABLE_MASTER -> food ? 1.1 : item == Items.f_42450_ || item == Items.f_42655_ ? 1.3 : 0.3;
      case THIEF -> gem || metal ? 1.2 : 0.6;
      case LEADER -> 0.0;
      case GUARD, MERCENARY -> war ? 1.3 : 0.0;
      // Roles not listed here, such as FISHER and EXPLORER, get 0.7 for every item.
      default -> 0.7;
    };
  }

  /**
   * Faction store: a mimic with the faction-store trait also offers everything held in
   * their faction's storage warehouse chests, with the counted amount as stock.
   */
  private static List<ShopOffer> factionStoreOffers(PlayerMimic mimic) {
    List<ShopOffer> out = new ArrayList<>();
    // Offers are built only when the mimic has the trait, m_9236_() is a ServerLevel, and the
    // mimic belongs to a faction. Otherwise the list stays empty.
    if (!mimic.traitSellsFactionStores()) return out;
    if (!(mimic.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return out;
    var faction = FactionManager.get(level).getFactionOf(mimic.m_20148_());
    if (faction == null) return out;
    var chests = FactionStores.buildingChests(level, faction, BuildingType.STORAGE_WAREHOUSE);
    // Counts for the same item are summed across all slots and chests. The insertion-ordered map
    // keeps offers in the order items were first found.
    Map<Item, Integer> have = new LinkedHashMap<>();
    for (var pos : chests) {
      // Positions whose block entity is not a Container are skipped without error.
      if (level.m_7702_(pos) instanceof net.minecraft.world.Container box) {
        for (int i = 0; i < box.m_6643_(); i++) {
          ItemStack st = box.m_8020_(i);
          if (!st.m_41619_()) have.merge(st.m_41720_(), st.m_41613_(), Integer::sum);
        }
      }
    }
    for (var entry : have.entrySet()) {
      // Price: the merchant catalogue's price if it lists the item, else 4.
      int sell = 4;
      for (ShopOffer so : offersFor(MimicRole.MERCHANT)) {
        if (so.item == entry.getKey()) { sell = so.sellPrice; break; }
      }
      // Faction stock takes no scarcity or hash factor. The buy price is half the sell price with
      // a floor of 1, so a sell price of 1 also buys for 1.
      out.add(new ShopOffer(entry.getKey(), sell, Math.max(1, sell / 2), entry.getValue()));
    }
    return out;
  }

  /** Whether another mimic within {@code range} of {@code buyer} sells an item {@code match} accepts, in stock. */
  public static boolean sellerNear(ServerLevel level, PlayerMimic buyer, double range, Predicate<Item> match) {
    // The entity query uses a box grown by range on each side, whose corners reach beyond range.
    // The next line trims the results to a sphere.
    for (PlayerMimic other : level.m_45976_(PlayerMimic.class, buyer.m_20191_().m_82400_(range))) {
      // The buyer, mimics that fail m_6084_(), and those whose m_20280_ value exceeds range
      // squared are skipped. A full dynamicOffersFor list is rebuilt for each mimic that remains.
      if (other == buyer || !other.m_6084_() || other.m_20280_(buyer) > range * range) continue;
      // Buy needs carry no sell price, so only what the stall really sells counts.
      for (ShopOffer o : dynamicOffersFor(other))
        if (o.sellPrice > 0 && o.stock > 0 && match.test(o.item)) return true;
    }
    return false;
  }

  /** Dynamic market offers: faction stores, base catalogue with per-mimic prices, then buy needs. */
  public static List<ShopOffer> dynamicOffersFor(PlayerMimic mimic) {
    List<ShopOffer> out = new ArrayList<>();
    // A mimic with no inventory gets no offers at all, faction stock included.
    if (mimic.getInventory() == null) return out;
    // Faction offers go first, so when buy needs are checked for duplicates below, an item already
    // in faction stock is not added again as a need.
    out.addAll(factionStoreOffers(mimic));
    // One game day is 24000 ticks. This day index only feeds buy-need pricing; catalogue prices
    // below do not use it.
    long day = mimic.m_9236_().m_46468_() / 24000L;
    for (ShopOffer base : offersFor(mimic.getRole())) {
      // Items with no available stock, or that the hash in dealsIn excludes, are left out entirely
      // rather than listed at zero.
      int stock = ShopStall.available(mimic, base.item);
      if (stock <= 0 || !dealsIn(mimic, base.item)) continue;
      // Flavour: hashed ±35% offset, stable per (mimic, item).
      long seed = mimic.m_20148_().hashCode() * 31L
          + BuiltInRegistries.f_257033_.m_7981_(base.item).hashCode() * 131L;
      java.util.Random rng = new java.util.Random(seed);
      // The factor lies between 0.65 and 1.35. It uses the same seed form as priceFor but without
      // the day, so catalogue prices do not drift from day to day.
      double factor = 0.65 + rng.nextDouble() * 0.70;
      // Scarce stock bites harder: diminishing returns on rarity.
      factor *= scarcity(stock);
      int sell = Math.max(1, (int) Math.round(base.sellPrice * factor));
      // Integer halving, so a sell price of 1 gives a buy price of 0.
      int buy = sell / 2;
      out.add(new ShopOffer(base.item, sell, buy, stock));
    }
    // Demand side: items this mimic pays for, unless already listed.
    for (ShopOffer need : buyNeedsFor(mimic, day)) {
      boolean already = false;
      for (ShopOffer o : out) {
        if (o.item == need.item) {
          already = true;
          break;
        }
      }
      if (!already) out.add(need);
    }
    return out;
  }

  // ===================== Buy needs: what cash a mimic wants =====================

  /** @param item the thing wanted. @param label plain name. @param reason plain clause ("to ..."). */
  public record Need(net.minecraft.world.item.Item item, String label, String reason) {}

  /**
   * The mimic's current progression bottleneck: wood until they have a house and at
   * least 16 wood, then stone for the stone upgrade, then iron, then obsidian once the
   * house is tier 2 or higher, and finally diamonds.
   */
  public static Need progressionNeed(PlayerMimic mimic) {
    // Resource counts are read once. The checks below run in a fixed order and return the first
    // bottleneck found.
    int wood = mimic.getWoodCount();
    int stone = mimic.getStoneCount();
    int iron = mimic.getMineral(net.minecraft.world.item.Items.f_42416_);
    int tier = mimic.getHouseTier();
    // This comes first: with no house, wood is the need whatever the other counts are.
    if (!mimic.hasHouse() || wood < 16)
      return new Need(net.minecraft.world.item.Items.f_41837_, "wood", "to build and repair my house");
    // From tier 2 on, stone is never the need, whatever the stone count.
    if (tier < 2 && stone < 32)
      return new Need(net.minecraft.world.item.Items.f_42594_, "stone", "to upgrade my house to stone");
    if (iron < 8)
      return new Need(net.minecraft.world.item.Items.f_42416_, "iron", "to forge tools and lanterns");
    // Example: a tier 2 house with 20 wood and 10 iron but 3 obsidian returns obsidian. With 8 or
    // more obsidian it returns diamonds.
    if (tier >= 2 && mimic.getMineral(net.minecraft.world.item.Items.f_41999_) < 8)
      return new Need(net.minecraft.world.item.Items.f_41999_, "obsidian", "for the toughest upgrades");
    return new Need(net.minecraft.world.item.Items.f_42415_, "diamonds", "for the best gear I can get");
  }

  public static List<ShopOffer> buyNeedsFor(PlayerMimic mimic, long day) {
    List<ShopOffer> needs = new ArrayList<>();
    // Bottleneck first.
    Need prog = progressionNeed(mimic);
    // The bottleneck is always the first entry. Its base of 4 goes through priceFor's 0.75 to 1.25
    // factor, giving 3 to 5.
    needs.add(new ShopOffer(prog.item(), 0, priceFor(mimic, prog.item(), 4, day)));
    if (mimic.getWoodCount() < 32) {
      // addNeed skips this when the bottleneck is already wood. A base of 2 yields 2 or 3, since
      // 1.5 rounds up.
      addNeed(needs, new ShopOffer(net.minecraft.world.item.Items.f_41837_, 0,
          priceFor(mimic, net.minecraft.world.item.Items.f_41837_, 2, day)));
    }
    if (mimic.getStoneCount() < 64 && mimic.getHouseTier() < 3) {
      addNeed(needs, new ShopOffer(net.minecraft.world.item.Items.f_42594_, 0,
          priceFor(mimic, net.minecraft.world.item.Items.f_42594_, 2, day)));
    }
    // Base 10 gives 8 to 13, since 7.5 rounds up to 8 and 12.5 rounds up to 13.
    if (mimic.getMineral(net.minecraft.world.item.Items.f_41999_) < 8 && mimic.getHouseTier() >= 2) {
      addNeed(needs, new ShopOffer(net.minecraft.world.item.Items.f_41999_, 0,
          priceFor(mimic, net.minecraft.world.item.Items.f_41999_, 10, day)));
    }
    if (mimic.getMineral(net.minecraft.world.item.Items.f_42416_) < 8) {
      // Base 5 gives 4 to 6.
      addNeed(needs, new ShopOffer(net.minecraft.world.item.Items.f_42416_, 0,
          priceFor(mimic, net.minecraft.world.item.Items.f_42416_, 5, day)));
    }
    // Per-mimic wants by buyer type.
    BuyerType type = buyerTypeOf(mimic);
    // Each type has a fixed list of five items. NOTHING yields none, and so can GEAR_UPGRADE.
    net.minecraft.world.item.Item[] wanted = switch (type) {
      case TOOLS -> new net.minecraft.world.item.Item[]{
          Items.f_42385_, Items.f_42386_, Items.f_42384_, Items.f_42383_, Items.f_42740_};
      case MATERIALS -> new net.minecraft.world.item.Item[]{
          Items.f_41837_, Items.f_42594_, Items.f_41904_, Items.f_42398_, Items.f_42413_};
      case FOOD -> new net.minecraft.world.item.Item[]{
          Items.f_42406_, Items.f_42580_, Items.f_42410_, Items.f_42619_, Items.f_42582_};
      case VALUABLES -> new net.minecraft.world.item.Item[]{
          Items.f_42415_, Items.f_42417_, Items.f_42616_, Items.f_42534_, Items.f_42451_};
      case MUSIC -> new net.minecraft.world.item.Item[]{
          Items.f_42752_, Items.f_42701_, Items.f_42702_, Items.f_42703_, Items.f_42705_};
      case GEAR_UPGRADE -> {
        // Wanted set depends on the best tier they already wear.
        int worn = wornTier(mimic);
        // Tiers 0 to 2 share one list. Tier 5 or above falls to the empty default, so a fully
        // equipped mimic has no gear wants.
        yield switch (worn) {
          case 0, 1, 2 -> new net.minecraft.world.item.Item[]{
              Items.f_42383_, Items.f_42469_, Items.f_42468_, Items.f_42470_, Items.f_42471_};
          case 3 -> new net.minecraft.world.item.Item[]{
              Items.f_42388_, Items.f_42473_, Items.f_42472_, Items.f_42474_, Items.f_42475_};
          case 4 -> new net.minecraft.world.item.Item[]{
              Items.f_42393_, Items.f_42481_, Items.f_42480_, Items.f_42482_, Items.f_42483_};
          default -> new net.minecraft.world.item.Item[]{};
        };
      }
      case NOTHING -> new net.minecraft.world.item.Item[]{};
    };
    // About half of the wanted items, picked by a stable hash.
    for (net.minecraft.world.item.Item wantedItem : wanted) {
      boolean dup = false;
      for (ShopOffer o : needs)
        if (o.item == wantedItem) {
          dup = true;
          break;
        }
      if (dup) continue;
      long h = mimic.m_20148_().hashCode() * 17L
          + BuiltInRegistries.f_257033_.m_7981_(wantedItem).hashCode();
      // The parity of the mimic hash times 17 plus the item hash decides which items this mimic
      // wants. With the same inputs, the same items are picked on every call.
      if (Math.floorMod(h, 2) == 0) continue; // not mine
      int offer = buyOffer(mimic, wantedItem, day);
      // buyOffer returns 0 when the role has no interest, and such items are dropped here instead
      // of being listed at a zero price.
      if (offer > 0) needs.add(new ShopOffer(wantedItem, 0, offer));
    }
    return needs;
  }

  /** Diminishing-returns scarcity multiplier: stock 16+ = 1.0; under 4 = 1.5. */
  public static double scarcity(int stock) {
    // Examples: stock 20 gives 1.0, stock 10 gives 1.15, stock 5 gives 1.3, and stock 2 gives 1.5.
    if (stock >= 16) return 1.0;
    if (stock >= 8) return 1.15;
    if (stock >= 4) return 1.3;
    return 1.5;
  }

  /**
   * The first offer for an item wins, so the order of calls in buyNeedsFor sets which price is
   * kept.
   */
  private static void addNeed(List<ShopOffer> needs, ShopOffer offer) {
    for (ShopOffer o : needs)
      if (o.item == offer.item) return;
    needs.add(offer);
  }

  /**
   * What this mimic would pay for one of an item: worth × an anchor margin
   * × how much they care × per-day drift. Zero when their role has no interest.
   */
  public static int buyOffer(PlayerMimic mimic, net.minecraft.world.item.Item item, long day) {
    double interest = roleInterest(mimic.getRole(), item);
    // A zero or negative interest returns 0 before any value lookup. buyNeedsFor uses that 0 as
    // its signal to drop the item.
    if (interest <= 0.0) return 0;
    int worth = baseValue(item);
    // Fair-value anchor, not today's shop price.
    int offer = (int) Math.round(worth * interest * BUY_MARGIN);
    // The anchor is floored at 1 before the day drift. A factor of 1.1 then turns 10 into 11, and
    // the cap below keeps the result at most 17.
    offer = priceFor(mimic, item, Math.max(1, offer), day);
    // For worth 1 the cap is 0, so the floor of 1 wins and the offer equals the item's worth.
    return Math.max(1, Math.min(worth - 1, offer)); // below worth, floor 1
  }

  /**
   * Adding the day to the seed gives a new factor each game day while it stays the same within one
   * day. The result is never below 1, even for a base of 0.
   */
  private static int priceFor(PlayerMimic mimic, net.minecraft.world.item.Item item, int base, long day) {
    long h = mimic.m_20148_().hashCode() * 31L
        + BuiltInRegistries.f_257033_.m_7981_(item).hashCode() * 131L + day;
    java.util.Random rng = new java.util.Random(h);
    double factor = 0.75 + rng.nextDouble() * 0.5; // 0.75..1.25x, stable per mimic+item+day
    return Math.max(1, (int) Math.round(base * factor));
  }

  /**
   * This overload passes a null item on to the item-aware version.
   */
  public static int applyAffinity(int price, int relationship, boolean isSell, PlayerMimic mimic) {
    return applyAffinity(price, relationship, isSell, mimic, null);
  }

  public static int applyAffinity(int price, int relationship, boolean isSell,
      PlayerMimic mimic, net.minecraft.world.item.Item item) {
    // Relationship is applied first and trait factors second, so a trait scales the price that
    // relationship has already adjusted.
    return traitPriced(applyAffinity(price, relationship, isSell), isSell, mimic, item);
  }

  public static int applyAffinityWithMood(int price, int relationship, int mood, boolean isSell,
      PlayerMimic mimic) {
    return applyAffinityWithMood(price, relationship, mood, isSell, mimic, null);
  }

  public static int applyAffinityWithMood(int price, int relationship, int mood, boolean isSell,
      PlayerMimic mimic, net.minecraft.world.item.Item item) {
    return traitPriced(applyAffinityWithMood(price, relationship, mood, isSell), isSell, mimic, item);
  }

  private static int traitPriced(int base, boolean isSell, PlayerMimic mimic) {
    return traitPriced(base, isSell, mimic, null);
  }

  /** Sales get the seller's trait factors (general × per-item); buying is unaffected. */
  private static int traitPriced(int base, boolean isSell, PlayerMimic mimic,
      net.minecraft.world.item.Item item) {
    // Only sale prices are scaled, and a null mimic leaves the price as it is. A buy price the
    // mimic pays the player never goes through trait factors.
    if (!isSell || mimic == null) return base;
    double f = mimic.traitPriceFactor() * mimic.traitPriceFactorFor(item);
    // An exact factor of 1.0 returns the input at once.
    if (f == 1.0) return base;
    return Math.max(1, (int) Math.round(base * f));
  }

  public static int applyAffinity(int price, int relationship, boolean isSell) {
    // Each 100 points of relationship moves the price by 30%. Example: relationship 50 gives 0.85,
    // so a sale at 20 becomes 17.
    double relMod = 1.0 - (relationship / 100.0) * 0.30;
    // Mirroring around 1.0 turns 0.85 into 1.15, so the same relationship makes a 20 emerald buy
    // become 23.
    if (!isSell) relMod = 2.0 - relMod; // buying from the player: relationship raises what they pay
    // Math.round gives a long, so the floor of 1 is applied in long and then narrowed back to int.
    return (int) Math.max(1, Math.round(price * relMod));
  }

  public static int applyAffinityWithMood(int price, int relationship, int mood, boolean isSell) {
    double relMod = 1.0 - (relationship / 100.0) * 0.30;
    // Example: relationship 50 and mood 40 give 0.85 * 0.94 = 0.799, so a sale at 20 becomes
    // round(15.98) = 16.
    double moodMod = 1.0 - (mood / 100.0) * 0.15; // gentler than relationship
    double combined = relMod * moodMod;
    // The product is mirrored as one value: 2 - 0.799 = 1.201, so a buy at 20 becomes 24.
    if (!isSell) combined = 2.0 - combined;
    return (int) Math.max(1, Math.round(price * combined));
  }
}
