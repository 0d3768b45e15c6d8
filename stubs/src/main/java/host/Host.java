// Plain stand-in for what NeoForge and CC:Tweaked do: loads the mod, gives a player a pocket computer and runs typed Lua calls.
package host;

import com.fenlavia.ccpocketunlimited.CcPocketUnlimitedMod;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;
import dan200.computercraft.api.upgrades.UpgradeType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

public final class Host {
    private static final Pattern UPGRADE_FILE = Pattern.compile("([^/]+)/computercraft/pocket_upgrade/(.+)\\.json");
    public static final Registry<UpgradeType<? extends IPocketUpgrade>> UPGRADE_TYPES = new Registry<>(IPocketUpgrade.typeRegistry());

    static {
        for (var id : List.of("minecraft:stone", "minecraft:chest", BuiltInUpgrades.MODEM, BuiltInUpgrades.SPEAKER)) BuiltInRegistries.ITEM.register(ResourceLocation.tryParse(id), new Item());
        // As NeoForge does once per game: the mod's constructor gets the mod bus, then the bus
        // carries the registry event for the upgrade types and the common setup.
        var modBus = BusBuilder.builder().build();
        new CcPocketUnlimitedMod(modBus);
        // NeoForge posts a RegisterEvent for each registry; here only the pocket upgrade type
        // registry gets one, so handlers for any other registry never run.
        modBus.post(new RegisterEvent(UPGRADE_TYPES));
        modBus.post(new FMLCommonSetupEvent());
    }

    public final ServerLevel level;
    public final Player player;
    public final PocketComputer pocket;

    public Host() {
        var upgrades = new Registry<>(IPocketUpgrade.REGISTRY);
        level = new ServerLevel(new RegistryAccess(upgrades));
        BuiltInUpgrades.register(upgrades);
        loadUpgrades(upgrades);
        player = new Player(level, new Vec3(0.5, 64, 0.5));
        player.getInventory().setItem(0, stack(BuiltInUpgrades.MODEM, 2));
        player.getInventory().setItem(1, stack(BuiltInUpgrades.SPEAKER, 2));
        player.getInventory().setItem(2, stack("minecraft:stone", 1));
        var modem = upgrades.getHolder(ResourceKey.create(IPocketUpgrade.REGISTRY, ResourceLocation.tryParse(BuiltInUpgrades.MODEM))).orElseThrow();
        pocket = new PocketComputer(player, UpgradeData.of(modem, DataComponentPatch.EMPTY));
        pocket.tick();
    }

    public static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id)), count);
    }

    // Each upgrade the data packs define: its id from the file's path, its type and item from the file.
    private static void loadUpgrades(Registry<IPocketUpgrade> upgrades) {
        try {
            var root = Path.of(Host.class.getClassLoader().getResource("data").toURI());
            try (var files = Files.walk(root)) {
                for (var file : files.sorted().toList()) {
                    var match = UPGRADE_FILE.matcher(root.relativize(file).toString().replace('\\', '/'));
                    if (!match.matches()) continue;
                    // Only the type and item fields are read and handed to the type's create; the
                    // game decodes each upgrade file with its type's codec, so any other field is
                    // ignored here.
                    var json = new Gson().fromJson(Files.readString(file), JsonObject.class);
                    var type = UPGRADE_TYPES.get(ResourceLocation.tryParse(json.get("type").getAsString()));
                    if (type == null) throw new IllegalStateException("unknown upgrade type in " + file);
                    upgrades.register(ResourceLocation.fromNamespaceAndPath(match.group(1), match.group(2)), type.create(stack(json.get("item").getAsString(), 1)));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    // One typed line, then one tick; a Lua error is printed as the game would show it.
    public String run(String line) {
        try {
            return call(line.trim().split("\\s+"));
        } catch (LuaException e) {
            return "error: " + e.getMessage();
        } finally {
            // Time passes only here, one tick after each typed line, whereas a Minecraft server
            // runs 20 ticks a second whether or not Lua calls anything.
            pocket.tick();
        }
    }

    private String call(String[] words) throws LuaException {
        if (words[0].equals("click")) return String.valueOf(pocket.click());
        if (words[0].equals("inventory")) return inventory();
        int dot = words[0].indexOf('.');
        if (dot < 0) throw new LuaException("unknown command " + words[0]);
        Object[] args = Arrays.stream(words, 1, words.length).map(Host::value).toArray();
        IArguments arguments = index -> index < args.length ? args[index] : null;
        var values = pocket.call(words[0].substring(0, dot), words[0].substring(dot + 1), arguments).getResult();
        return Arrays.stream(values).map(Host::format).collect(Collectors.joining("\t"));
    }

    private static Object value(String word) {
        if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
        if (!word.matches("-?\\d+(\\.\\d+)?")) return word;
        double number = Double.parseDouble(word);
        return number == (int) number ? (Object) (int) number : number;
    }

    static String format(@Nullable Object value) {
        if (value == null) return "nil";
        if (value instanceof String text) return '"' + text + '"';
        if (value instanceof IPeripheral peripheral) return "peripheral(" + peripheral.getType() + ")";
        if (value instanceof List<?> list) return list.stream().map(Host::format).collect(Collectors.joining(", ", "{", "}"));
        if (!(value instanceof Map<?, ?> map)) return value.toString();
        return map.entrySet().stream().map(entry -> entry.getKey() + " = " + format(entry.getValue())).sorted().collect(Collectors.joining(", ", "{", "}"));
    }

    private String inventory() {
        var lines = new ArrayList<String>();
        var upgrade = pocket.getUpgrade();
        var name = upgrade == null ? "Pocket Computer" : translate(upgrade.holder().key().location(), upgrade.upgrade().getAdjective()) + " Pocket Computer";
        lines.add(name + ", light " + pocket.getLight());
        var inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) lines.add("slot " + (i + 1) + ": " + describe(inventory.getItem(i)));
        }
        for (var entity : level.getEntities()) {
            if (entity instanceof ItemEntity item) lines.add("lying in the level: " + describe(item.getItem()));
        }
        return String.join("\n", lines);
    }

    private static String describe(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }

    // The game's English name: the key looked up in the upgrade's namespace's lang file, else the key itself.
    private static String translate(ResourceLocation upgrade, String key) {
        var file = Host.class.getClassLoader().getResourceAsStream("assets/" + upgrade.namespace() + "/lang/en_us.json");
        if (file == null) return key;
        try (Reader reader = new InputStreamReader(file, StandardCharsets.UTF_8)) {
            var lang = new Gson().fromJson(reader, JsonObject.class);
            return lang.has(key) ? lang.get(key).getAsString() : key;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        var host = new Host();
        System.out.println("A player holds a pocket computer with a wireless modem. Type one call per line (see README).");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(host.run(line));
        }
    }
}
