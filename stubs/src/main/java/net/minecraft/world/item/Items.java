// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;

/** The vanilla items the mod names, each registered under its vanilla id. */
public class Items {
    /** AIR */
    public static final Item f_41852_ = block("air");
    /** UNKNOWN_F_41828_ */
    public static final Item f_41828_ = item("unknown_f_41828_");
    /** UNKNOWN_F_41830_ */
    public static final Item f_41830_ = item("unknown_f_41830_");
    /** UNKNOWN_F_41831_ */
    public static final Item f_41831_ = item("unknown_f_41831_");
    /** UNKNOWN_F_41832_ */
    public static final Item f_41832_ = item("unknown_f_41832_");
    /** UNKNOWN_F_41837_ */
    public static final Item f_41837_ = item("unknown_f_41837_");
    /** UNKNOWN_F_41838_ */
    public static final Item f_41838_ = item("unknown_f_41838_");
    /** UNKNOWN_F_41839_ */
    public static final Item f_41839_ = item("unknown_f_41839_");
    /** UNKNOWN_F_41856_ */
    public static final Item f_41856_ = item("unknown_f_41856_");
    /** UNKNOWN_F_41859_ */
    public static final Item f_41859_ = item("unknown_f_41859_");
    /** UNKNOWN_F_41863_ */
    public static final Item f_41863_ = item("unknown_f_41863_");
    /** UNKNOWN_F_41870_ */
    public static final Item f_41870_ = item("unknown_f_41870_");
    /** UNKNOWN_F_41904_ */
    public static final Item f_41904_ = item("unknown_f_41904_");
    /** UNKNOWN_F_41905_ */
    public static final Item f_41905_ = item("unknown_f_41905_");
    /** UNKNOWN_F_41912_ */
    public static final Item f_41912_ = item("unknown_f_41912_");
    /** UNKNOWN_F_41939_ */
    public static final Item f_41939_ = item("unknown_f_41939_");
    /** UNKNOWN_F_41940_ */
    public static final Item f_41940_ = item("unknown_f_41940_");
    /** UNKNOWN_F_41941_ */
    public static final Item f_41941_ = item("unknown_f_41941_");
    /** UNKNOWN_F_41942_ */
    public static final Item f_41942_ = item("unknown_f_41942_");
    /** UNKNOWN_F_41943_ */
    public static final Item f_41943_ = item("unknown_f_41943_");
    /** UNKNOWN_F_41948_ */
    public static final Item f_41948_ = item("unknown_f_41948_");
    /** UNKNOWN_F_41949_ */
    public static final Item f_41949_ = item("unknown_f_41949_");
    /** UNKNOWN_F_41951_ */
    public static final Item f_41951_ = item("unknown_f_41951_");
    /** UNKNOWN_F_41958_ */
    public static final Item f_41958_ = item("unknown_f_41958_");
    /** UNKNOWN_F_41959_ */
    public static final Item f_41959_ = item("unknown_f_41959_");
    /** UNKNOWN_F_41960_ */
    public static final Item f_41960_ = item("unknown_f_41960_");
    /** UNKNOWN_F_41962_ */
    public static final Item f_41962_ = item("unknown_f_41962_");
    /** UNKNOWN_F_41963_ */
    public static final Item f_41963_ = item("unknown_f_41963_");
    /** UNKNOWN_F_41965_ */
    public static final Item f_41965_ = item("unknown_f_41965_");
    /** UNKNOWN_F_41979_ */
    public static final Item f_41979_ = item("unknown_f_41979_");
    /** UNKNOWN_F_41984_ */
    public static final Item f_41984_ = item("unknown_f_41984_");
    /** UNKNOWN_F_41993_ */
    public static final Item f_41993_ = item("unknown_f_41993_");
    /** UNKNOWN_F_41995_ */
    public static final Item f_41995_ = item("unknown_f_41995_");
    /** UNKNOWN_F_41997_ */
    public static final Item f_41997_ = item("unknown_f_41997_");
    /** UNKNOWN_F_41999_ */
    public static final Item f_41999_ = item("unknown_f_41999_");
    /** UNKNOWN_F_42000_ */
    public static final Item f_42000_ = item("unknown_f_42000_");
    /** UNKNOWN_F_42009_ */
    public static final Item f_42009_ = item("unknown_f_42009_");
    /** UNKNOWN_F_42018_ */
    public static final Item f_42018_ = item("unknown_f_42018_");
    /** UNKNOWN_F_42025_ */
    public static final Item f_42025_ = item("unknown_f_42025_");
    /** UNKNOWN_F_42026_ */
    public static final Item f_42026_ = item("unknown_f_42026_");
    /** UNKNOWN_F_42027_ */
    public static final Item f_42027_ = item("unknown_f_42027_");
    /** UNKNOWN_F_42030_ */
    public static final Item f_42030_ = item("unknown_f_42030_");
    /** UNKNOWN_F_42038_ */
    public static final Item f_42038_ = item("unknown_f_42038_");
    /** UNKNOWN_F_42046_ */
    public static final Item f_42046_ = item("unknown_f_42046_");
    /** UNKNOWN_F_42064_ */
    public static final Item f_42064_ = item("unknown_f_42064_");
    /** UNKNOWN_F_42092_ */
    public static final Item f_42092_ = item("unknown_f_42092_");
    /** UNKNOWN_F_42094_ */
    public static final Item f_42094_ = item("unknown_f_42094_");
    /** UNKNOWN_F_42095_ */
    public static final Item f_42095_ = item("unknown_f_42095_");
    /** UNKNOWN_F_42100_ */
    public static final Item f_42100_ = item("unknown_f_42100_");
    /** UNKNOWN_F_42109_ */
    public static final Item f_42109_ = item("unknown_f_42109_");
    /** UNKNOWN_F_42110_ */
    public static final Item f_42110_ = item("unknown_f_42110_");
    /** UNKNOWN_F_42129_ */
    public static final Item f_42129_ = item("unknown_f_42129_");
    /** UNKNOWN_F_42146_ */
    public static final Item f_42146_ = item("unknown_f_42146_");
    /** UNKNOWN_F_42170_ */
    public static final Item f_42170_ = item("unknown_f_42170_");
    /** UNKNOWN_F_42206_ */
    public static final Item f_42206_ = item("unknown_f_42206_");
    /** UNKNOWN_F_42208_ */
    public static final Item f_42208_ = item("unknown_f_42208_");
    /** UNKNOWN_F_42210_ */
    public static final Item f_42210_ = item("unknown_f_42210_");
    /** UNKNOWN_F_42329_ */
    public static final Item f_42329_ = item("unknown_f_42329_");
    /** UNKNOWN_F_42340_ */
    public static final Item f_42340_ = item("unknown_f_42340_");
    /** UNKNOWN_F_42342_ */
    public static final Item f_42342_ = item("unknown_f_42342_");
    /** UNKNOWN_F_42383_ */
    public static final Item f_42383_ = item("unknown_f_42383_");
    /** UNKNOWN_F_42384_ */
    public static final Item f_42384_ = item("unknown_f_42384_");
    /** UNKNOWN_F_42385_ */
    public static final Item f_42385_ = item("unknown_f_42385_");
    /** UNKNOWN_F_42386_ */
    public static final Item f_42386_ = item("unknown_f_42386_");
    /** UNKNOWN_F_42387_ */
    public static final Item f_42387_ = item("unknown_f_42387_");
    /** UNKNOWN_F_42388_ */
    public static final Item f_42388_ = item("unknown_f_42388_");
    /** UNKNOWN_F_42389_ */
    public static final Item f_42389_ = item("unknown_f_42389_");
    /** UNKNOWN_F_42390_ */
    public static final Item f_42390_ = item("unknown_f_42390_");
    /** UNKNOWN_F_42391_ */
    public static final Item f_42391_ = item("unknown_f_42391_");
    /** UNKNOWN_F_42392_ */
    public static final Item f_42392_ = item("unknown_f_42392_");
    /** UNKNOWN_F_42393_ */
    public static final Item f_42393_ = item("unknown_f_42393_");
    /** UNKNOWN_F_42395_ */
    public static final Item f_42395_ = item("unknown_f_42395_");
    /** UNKNOWN_F_42396_ */
    public static final Item f_42396_ = item("unknown_f_42396_");
    /** UNKNOWN_F_42398_ */
    public static final Item f_42398_ = item("unknown_f_42398_");
    /** UNKNOWN_F_42399_ */
    public static final Item f_42399_ = item("unknown_f_42399_");
    /** UNKNOWN_F_42400_ */
    public static final Item f_42400_ = item("unknown_f_42400_");
    /** UNKNOWN_F_42401_ */
    public static final Item f_42401_ = item("unknown_f_42401_");
    /** UNKNOWN_F_42402_ */
    public static final Item f_42402_ = item("unknown_f_42402_");
    /** UNKNOWN_F_42403_ */
    public static final Item f_42403_ = item("unknown_f_42403_");
    /** UNKNOWN_F_42404_ */
    public static final Item f_42404_ = item("unknown_f_42404_");
    /** UNKNOWN_F_42405_ */
    public static final Item f_42405_ = item("unknown_f_42405_");
    /** UNKNOWN_F_42406_ */
    public static final Item f_42406_ = item("unknown_f_42406_");
    /** UNKNOWN_F_42407_ */
    public static final Item f_42407_ = item("unknown_f_42407_");
    /** UNKNOWN_F_42408_ */
    public static final Item f_42408_ = item("unknown_f_42408_");
    /** UNKNOWN_F_42409_ */
    public static final Item f_42409_ = item("unknown_f_42409_");
    /** UNKNOWN_F_42410_ */
    public static final Item f_42410_ = item("unknown_f_42410_");
    /** UNKNOWN_F_42411_ */
    public static final Item f_42411_ = item("unknown_f_42411_");
    /** UNKNOWN_F_42412_ */
    public static final Item f_42412_ = item("unknown_f_42412_");
    /** UNKNOWN_F_42413_ */
    public static final Item f_42413_ = item("unknown_f_42413_");
    /** UNKNOWN_F_42414_ */
    public static final Item f_42414_ = item("unknown_f_42414_");
    /** UNKNOWN_F_42415_ */
    public static final Item f_42415_ = item("unknown_f_42415_");
    /** UNKNOWN_F_42416_ */
    public static final Item f_42416_ = item("unknown_f_42416_");
    /** UNKNOWN_F_42417_ */
    public static final Item f_42417_ = item("unknown_f_42417_");
    /** UNKNOWN_F_42418_ */
    public static final Item f_42418_ = item("unknown_f_42418_");
    /** UNKNOWN_F_42419_ */
    public static final Item f_42419_ = item("unknown_f_42419_");
    /** UNKNOWN_F_42420_ */
    public static final Item f_42420_ = item("unknown_f_42420_");
    /** UNKNOWN_F_42421_ */
    public static final Item f_42421_ = item("unknown_f_42421_");
    /** UNKNOWN_F_42422_ */
    public static final Item f_42422_ = item("unknown_f_42422_");
    /** UNKNOWN_F_42423_ */
    public static final Item f_42423_ = item("unknown_f_42423_");
    /** UNKNOWN_F_42424_ */
    public static final Item f_42424_ = item("unknown_f_42424_");
    /** UNKNOWN_F_42425_ */
    public static final Item f_42425_ = item("unknown_f_42425_");
    /** UNKNOWN_F_42426_ */
    public static final Item f_42426_ = item("unknown_f_42426_");
    /** UNKNOWN_F_42427_ */
    public static final Item f_42427_ = item("unknown_f_42427_");
    /** UNKNOWN_F_42428_ */
    public static final Item f_42428_ = item("unknown_f_42428_");
    /** UNKNOWN_F_42429_ */
    public static final Item f_42429_ = item("unknown_f_42429_");
    /** UNKNOWN_F_42436_ */
    public static final Item f_42436_ = item("unknown_f_42436_");
    /** UNKNOWN_F_42437_ */
    public static final Item f_42437_ = item("unknown_f_42437_");
    /** UNKNOWN_F_42438_ */
    public static final Item f_42438_ = item("unknown_f_42438_");
    /** UNKNOWN_F_42446_ */
    public static final Item f_42446_ = item("unknown_f_42446_");
    /** UNKNOWN_F_42447_ */
    public static final Item f_42447_ = item("unknown_f_42447_");
    /** UNKNOWN_F_42448_ */
    public static final Item f_42448_ = item("unknown_f_42448_");
    /** UNKNOWN_F_42450_ */
    public static final Item f_42450_ = item("unknown_f_42450_");
    /** UNKNOWN_F_42451_ */
    public static final Item f_42451_ = item("unknown_f_42451_");
    /** UNKNOWN_F_42453_ */
    public static final Item f_42453_ = item("unknown_f_42453_");
    /** UNKNOWN_F_42454_ */
    public static final Item f_42454_ = item("unknown_f_42454_");
    /** UNKNOWN_F_42455_ */
    public static final Item f_42455_ = item("unknown_f_42455_");
    /** UNKNOWN_F_42460_ */
    public static final Item f_42460_ = item("unknown_f_42460_");
    /** UNKNOWN_F_42462_ */
    public static final Item f_42462_ = item("unknown_f_42462_");
    /** UNKNOWN_F_42463_ */
    public static final Item f_42463_ = item("unknown_f_42463_");
    /** UNKNOWN_F_42464_ */
    public static final Item f_42464_ = item("unknown_f_42464_");
    /** UNKNOWN_F_42465_ */
    public static final Item f_42465_ = item("unknown_f_42465_");
    /** UNKNOWN_F_42466_ */
    public static final Item f_42466_ = item("unknown_f_42466_");
    /** UNKNOWN_F_42467_ */
    public static final Item f_42467_ = item("unknown_f_42467_");
    /** UNKNOWN_F_42468_ */
    public static final Item f_42468_ = item("unknown_f_42468_");
    /** UNKNOWN_F_42469_ */
    public static final Item f_42469_ = item("unknown_f_42469_");
    /** UNKNOWN_F_42470_ */
    public static final Item f_42470_ = item("unknown_f_42470_");
    /** UNKNOWN_F_42471_ */
    public static final Item f_42471_ = item("unknown_f_42471_");
    /** UNKNOWN_F_42472_ */
    public static final Item f_42472_ = item("unknown_f_42472_");
    /** UNKNOWN_F_42473_ */
    public static final Item f_42473_ = item("unknown_f_42473_");
    /** UNKNOWN_F_42474_ */
    public static final Item f_42474_ = item("unknown_f_42474_");
    /** UNKNOWN_F_42475_ */
    public static final Item f_42475_ = item("unknown_f_42475_");
    /** UNKNOWN_F_42476_ */
    public static final Item f_42476_ = item("unknown_f_42476_");
    /** UNKNOWN_F_42480_ */
    public static final Item f_42480_ = item("unknown_f_42480_");
    /** UNKNOWN_F_42481_ */
    public static final Item f_42481_ = item("unknown_f_42481_");
    /** UNKNOWN_F_42482_ */
    public static final Item f_42482_ = item("unknown_f_42482_");
    /** UNKNOWN_F_42483_ */
    public static final Item f_42483_ = item("unknown_f_42483_");
    /** UNKNOWN_F_42484_ */
    public static final Item f_42484_ = item("unknown_f_42484_");
    /** UNKNOWN_F_42485_ */
    public static final Item f_42485_ = item("unknown_f_42485_");
    /** UNKNOWN_F_42486_ */
    public static final Item f_42486_ = item("unknown_f_42486_");
    /** UNKNOWN_F_42487_ */
    public static final Item f_42487_ = item("unknown_f_42487_");
    /** UNKNOWN_F_42499_ */
    public static final Item f_42499_ = item("unknown_f_42499_");
    /** UNKNOWN_F_42500_ */
    public static final Item f_42500_ = item("unknown_f_42500_");
    /** UNKNOWN_F_42501_ */
    public static final Item f_42501_ = item("unknown_f_42501_");
    /** UNKNOWN_F_42502_ */
    public static final Item f_42502_ = item("unknown_f_42502_");
    /** UNKNOWN_F_42503_ */
    public static final Item f_42503_ = item("unknown_f_42503_");
    /** UNKNOWN_F_42516_ */
    public static final Item f_42516_ = item("unknown_f_42516_");
    /** UNKNOWN_F_42517_ */
    public static final Item f_42517_ = item("unknown_f_42517_");
    /** UNKNOWN_F_42518_ */
    public static final Item f_42518_ = item("unknown_f_42518_");
    /** UNKNOWN_F_42521_ */
    public static final Item f_42521_ = item("unknown_f_42521_");
    /** UNKNOWN_F_42522_ */
    public static final Item f_42522_ = item("unknown_f_42522_");
    /** UNKNOWN_F_42523_ */
    public static final Item f_42523_ = item("unknown_f_42523_");
    /** UNKNOWN_F_42525_ */
    public static final Item f_42525_ = item("unknown_f_42525_");
    /** UNKNOWN_F_42526_ */
    public static final Item f_42526_ = item("unknown_f_42526_");
    /** UNKNOWN_F_42527_ */
    public static final Item f_42527_ = item("unknown_f_42527_");
    /** UNKNOWN_F_42528_ */
    public static final Item f_42528_ = item("unknown_f_42528_");
    /** UNKNOWN_F_42529_ */
    public static final Item f_42529_ = item("unknown_f_42529_");
    /** UNKNOWN_F_42530_ */
    public static final Item f_42530_ = item("unknown_f_42530_");
    /** UNKNOWN_F_42531_ */
    public static final Item f_42531_ = item("unknown_f_42531_");
    /** UNKNOWN_F_42532_ */
    public static final Item f_42532_ = item("unknown_f_42532_");
    /** UNKNOWN_F_42534_ */
    public static final Item f_42534_ = item("unknown_f_42534_");
    /** UNKNOWN_F_42543_ */
    public static final Item f_42543_ = item("unknown_f_42543_");
    /** UNKNOWN_F_42544_ */
    public static final Item f_42544_ = item("unknown_f_42544_");
    /** UNKNOWN_F_42546_ */
    public static final Item f_42546_ = item("unknown_f_42546_");
    /** UNKNOWN_F_42554_ */
    public static final Item f_42554_ = item("unknown_f_42554_");
    /** UNKNOWN_F_42570_ */
    public static final Item f_42570_ = item("unknown_f_42570_");
    /** UNKNOWN_F_42572_ */
    public static final Item f_42572_ = item("unknown_f_42572_");
    /** UNKNOWN_F_42574_ */
    public static final Item f_42574_ = item("unknown_f_42574_");
    /** UNKNOWN_F_42575_ */
    public static final Item f_42575_ = item("unknown_f_42575_");
    /** UNKNOWN_F_42577_ */
    public static final Item f_42577_ = item("unknown_f_42577_");
    /** UNKNOWN_F_42578_ */
    public static final Item f_42578_ = item("unknown_f_42578_");
    /** UNKNOWN_F_42579_ */
    public static final Item f_42579_ = item("unknown_f_42579_");
    /** UNKNOWN_F_42580_ */
    public static final Item f_42580_ = item("unknown_f_42580_");
    /** UNKNOWN_F_42581_ */
    public static final Item f_42581_ = item("unknown_f_42581_");
    /** UNKNOWN_F_42582_ */
    public static final Item f_42582_ = item("unknown_f_42582_");
    /** UNKNOWN_F_42583_ */
    public static final Item f_42583_ = item("unknown_f_42583_");
    /** UNKNOWN_F_42584_ */
    public static final Item f_42584_ = item("unknown_f_42584_");
    /** UNKNOWN_F_42585_ */
    public static final Item f_42585_ = item("unknown_f_42585_");
    /** UNKNOWN_F_42586_ */
    public static final Item f_42586_ = item("unknown_f_42586_");
    /** UNKNOWN_F_42587_ */
    public static final Item f_42587_ = item("unknown_f_42587_");
    /** UNKNOWN_F_42588_ */
    public static final Item f_42588_ = item("unknown_f_42588_");
    /** UNKNOWN_F_42589_ */
    public static final Item f_42589_ = item("unknown_f_42589_");
    /** UNKNOWN_F_42590_ */
    public static final Item f_42590_ = item("unknown_f_42590_");
    /** UNKNOWN_F_42591_ */
    public static final Item f_42591_ = item("unknown_f_42591_");
    /** UNKNOWN_F_42593_ */
    public static final Item f_42593_ = item("unknown_f_42593_");
    /** UNKNOWN_F_42594_ */
    public static final Item f_42594_ = item("unknown_f_42594_");
    /** UNKNOWN_F_42612_ */
    public static final Item f_42612_ = item("unknown_f_42612_");
    /** UNKNOWN_F_42614_ */
    public static final Item f_42614_ = item("unknown_f_42614_");
    /** UNKNOWN_F_42615_ */
    public static final Item f_42615_ = item("unknown_f_42615_");
    /** UNKNOWN_F_42616_ */
    public static final Item f_42616_ = item("unknown_f_42616_");
    /** UNKNOWN_F_42617_ */
    public static final Item f_42617_ = item("unknown_f_42617_");
    /** UNKNOWN_F_42618_ */
    public static final Item f_42618_ = item("unknown_f_42618_");
    /** UNKNOWN_F_42619_ */
    public static final Item f_42619_ = item("unknown_f_42619_");
    /** UNKNOWN_F_42620_ */
    public static final Item f_42620_ = item("unknown_f_42620_");
    /** UNKNOWN_F_42647_ */
    public static final Item f_42647_ = item("unknown_f_42647_");
    /** UNKNOWN_F_42649_ */
    public static final Item f_42649_ = item("unknown_f_42649_");
    /** UNKNOWN_F_42651_ */
    public static final Item f_42651_ = item("unknown_f_42651_");
    /** UNKNOWN_F_42653_ */
    public static final Item f_42653_ = item("unknown_f_42653_");
    /** UNKNOWN_F_42654_ */
    public static final Item f_42654_ = item("unknown_f_42654_");
    /** UNKNOWN_F_42655_ */
    public static final Item f_42655_ = item("unknown_f_42655_");
    /** UNKNOWN_F_42656_ */
    public static final Item f_42656_ = item("unknown_f_42656_");
    /** UNKNOWN_F_42658_ */
    public static final Item f_42658_ = item("unknown_f_42658_");
    /** UNKNOWN_F_42659_ */
    public static final Item f_42659_ = item("unknown_f_42659_");
    /** UNKNOWN_F_42674_ */
    public static final Item f_42674_ = item("unknown_f_42674_");
    /** UNKNOWN_F_42675_ */
    public static final Item f_42675_ = item("unknown_f_42675_");
    /** UNKNOWN_F_42676_ */
    public static final Item f_42676_ = item("unknown_f_42676_");
    /** UNKNOWN_F_42677_ */
    public static final Item f_42677_ = item("unknown_f_42677_");
    /** UNKNOWN_F_42678_ */
    public static final Item f_42678_ = item("unknown_f_42678_");
    /** UNKNOWN_F_42680_ */
    public static final Item f_42680_ = item("unknown_f_42680_");
    /** UNKNOWN_F_42681_ */
    public static final Item f_42681_ = item("unknown_f_42681_");
    /** UNKNOWN_F_42687_ */
    public static final Item f_42687_ = item("unknown_f_42687_");
    /** UNKNOWN_F_42690_ */
    public static final Item f_42690_ = item("unknown_f_42690_");
    /** UNKNOWN_F_42692_ */
    public static final Item f_42692_ = item("unknown_f_42692_");
    /** UNKNOWN_F_42698_ */
    public static final Item f_42698_ = item("unknown_f_42698_");
    /** UNKNOWN_F_42701_ */
    public static final Item f_42701_ = item("unknown_f_42701_");
    /** UNKNOWN_F_42702_ */
    public static final Item f_42702_ = item("unknown_f_42702_");
    /** UNKNOWN_F_42703_ */
    public static final Item f_42703_ = item("unknown_f_42703_");
    /** UNKNOWN_F_42704_ */
    public static final Item f_42704_ = item("unknown_f_42704_");
    /** UNKNOWN_F_42705_ */
    public static final Item f_42705_ = item("unknown_f_42705_");
    /** UNKNOWN_F_42706_ */
    public static final Item f_42706_ = item("unknown_f_42706_");
    /** UNKNOWN_F_42707_ */
    public static final Item f_42707_ = item("unknown_f_42707_");
    /** UNKNOWN_F_42708_ */
    public static final Item f_42708_ = item("unknown_f_42708_");
    /** UNKNOWN_F_42709_ */
    public static final Item f_42709_ = item("unknown_f_42709_");
    /** UNKNOWN_F_42710_ */
    public static final Item f_42710_ = item("unknown_f_42710_");
    /** UNKNOWN_F_42711_ */
    public static final Item f_42711_ = item("unknown_f_42711_");
    /** UNKNOWN_F_42712_ */
    public static final Item f_42712_ = item("unknown_f_42712_");
    /** UNKNOWN_F_42715_ */
    public static final Item f_42715_ = item("unknown_f_42715_");
    /** UNKNOWN_F_42717_ */
    public static final Item f_42717_ = item("unknown_f_42717_");
    /** UNKNOWN_F_42719_ */
    public static final Item f_42719_ = item("unknown_f_42719_");
    /** UNKNOWN_F_42732_ */
    public static final Item f_42732_ = item("unknown_f_42732_");
    /** UNKNOWN_F_42733_ */
    public static final Item f_42733_ = item("unknown_f_42733_");
    /** UNKNOWN_F_42736_ */
    public static final Item f_42736_ = item("unknown_f_42736_");
    /** UNKNOWN_F_42740_ */
    public static final Item f_42740_ = item("unknown_f_42740_");
    /** UNKNOWN_F_42749_ */
    public static final Item f_42749_ = item("unknown_f_42749_");
    /** UNKNOWN_F_42750_ */
    public static final Item f_42750_ = item("unknown_f_42750_");
    /** UNKNOWN_F_42752_ */
    public static final Item f_42752_ = item("unknown_f_42752_");
    /** UNKNOWN_F_42754_ */
    public static final Item f_42754_ = item("unknown_f_42754_");
    /** UNKNOWN_F_42755_ */
    public static final Item f_42755_ = item("unknown_f_42755_");
    /** UNKNOWN_F_42768_ */
    public static final Item f_42768_ = item("unknown_f_42768_");
    /** UNKNOWN_F_42771_ */
    public static final Item f_42771_ = item("unknown_f_42771_");
    /** UNKNOWN_F_42772_ */
    public static final Item f_42772_ = item("unknown_f_42772_");
    /** UNKNOWN_F_42773_ */
    public static final Item f_42773_ = item("unknown_f_42773_");
    /** UNKNOWN_F_42775_ */
    public static final Item f_42775_ = item("unknown_f_42775_");
    /** UNKNOWN_F_42777_ */
    public static final Item f_42777_ = item("unknown_f_42777_");
    /** UNKNOWN_F_42778_ */
    public static final Item f_42778_ = item("unknown_f_42778_");
    /** UNKNOWN_F_42780_ */
    public static final Item f_42780_ = item("unknown_f_42780_");
    /** UNKNOWN_F_42787_ */
    public static final Item f_42787_ = item("unknown_f_42787_");
    /** UNKNOWN_F_42799_ */
    public static final Item f_42799_ = item("unknown_f_42799_");
    /** UNKNOWN_F_42800_ */
    public static final Item f_42800_ = item("unknown_f_42800_");
    /** UNKNOWN_F_42801_ */
    public static final Item f_42801_ = item("unknown_f_42801_");
    /** UNKNOWN_F_151004_ */
    public static final Item f_151004_ = item("unknown_f_151004_");
    /** UNKNOWN_F_151020_ */
    public static final Item f_151020_ = item("unknown_f_151020_");
    /** UNKNOWN_F_151022_ */
    public static final Item f_151022_ = item("unknown_f_151022_");
    /** UNKNOWN_F_151024_ */
    public static final Item f_151024_ = item("unknown_f_151024_");
    /** UNKNOWN_F_151034_ */
    public static final Item f_151034_ = item("unknown_f_151034_");
    /** UNKNOWN_F_151035_ */
    public static final Item f_151035_ = item("unknown_f_151035_");
    /** UNKNOWN_F_151040_ */
    public static final Item f_151040_ = item("unknown_f_151040_");
    /** UNKNOWN_F_151047_ */
    public static final Item f_151047_ = item("unknown_f_151047_");
    /** UNKNOWN_F_151048_ */
    public static final Item f_151048_ = item("unknown_f_151048_");
    /** UNKNOWN_F_151049_ */
    public static final Item f_151049_ = item("unknown_f_151049_");
    /** UNKNOWN_F_151050_ */
    public static final Item f_151050_ = item("unknown_f_151050_");
    /** UNKNOWN_F_151051_ */
    public static final Item f_151051_ = item("unknown_f_151051_");
    /** UNKNOWN_F_151052_ */
    public static final Item f_151052_ = item("unknown_f_151052_");
    /** UNKNOWN_F_151053_ */
    public static final Item f_151053_ = item("unknown_f_151053_");
    /** UNKNOWN_F_151059_ */
    public static final Item f_151059_ = item("unknown_f_151059_");
    /** UNKNOWN_F_151079_ */
    public static final Item f_151079_ = item("unknown_f_151079_");
    /** UNKNOWN_F_186363_ */
    public static final Item f_186363_ = item("unknown_f_186363_");
    /** UNKNOWN_F_220186_ */
    public static final Item f_220186_ = item("unknown_f_220186_");

    private static Item item(String id) { return item(id, new Item.Properties()); }

    private static Item item(String id, Item.Properties properties) { return register(id, new Item(properties)); }

    private static Item food(String id, int nutrition, float saturation) {
        return item(id, new Item.Properties().m_41489_(new FoodProperties(nutrition, saturation, false)));
    }

    /** A block's item; the block is looked up by the same id when first asked for. */
    private static Item block(String id) {
        ResourceLocation key = new ResourceLocation("minecraft", id);
        return register(id, new BlockItem(() -> BuiltInRegistries.f_256975_.m_7745_(key), new Item.Properties()));
    }

    private static SoundEvent sound(String id) {
        return BuiltInRegistries.f_256894_.m_7745_(new ResourceLocation("minecraft", id));
    }

    private static Item register(String id, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item);
    }
}
