import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
  private static Player player(int resource) throws Exception {
    return (Player) ((Object[]) GameHarness.get("sound"))[resource - 68];
  }

  @Test
  public void musicEffectsAndVibrationPlayOnlyWhenTheirSettingIsOn() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    assertEquals("audio/midi", player(68).getContentType());
    assertEquals(Player.STARTED, player(68).getState());
    GameHarness.pick(2);
    GameHarness.until(5);

    // Music off: the track stops. Effects were dropped while it played.
    GameHarness.pick(42);
    GameHarness.frames(1);
    assertNotEquals(Player.STARTED, player(68).getState());
    assertNull(player(74));
    // Sound off: the accept effect (74) of this pick is not played.
    GameHarness.pick(41);
    GameHarness.frames(1);
    assertNull(player(74));
    // Sound on again: now it is.
    GameHarness.pick(41);
    GameHarness.frames(1);
    assertEquals("audio/midi", player(74).getContentType());

    final Device device = DeviceFactory.getDevice();
    final List<Integer> buzzes = new ArrayList<Integer>();
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
        (proxy, method, args) -> {
          if (method.getName().equals("vibrate")) {
            buzzes.add((Integer) args[0]);
          }
          return method.invoke(device, args);
        }));
    try {
      // Vibration on buzzes once; switching it off does not.
      GameHarness.pick(43);
      assertEquals(Boolean.TRUE, GameHarness.get("vibrationEnabled"));
      assertEquals(1, buzzes.size());
      GameHarness.pick(43);
      assertEquals(Boolean.FALSE, GameHarness.get("vibrationEnabled"));
      assertEquals(1, buzzes.size());
    } finally {
      DeviceFactory.setDevice(device);
    }

    // A player that fails (closed here) does not stop the game: music on tries to start it.
    player(68).close();
    GameHarness.pick(42);
    GameHarness.frames(3);
    assertEquals(5, GameHarness.screen());
  }
}
