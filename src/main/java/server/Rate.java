/*
 * Keeps Elo ratings, keyed by name and password, in a properties file that is reread on every
 * call. Both public methods lock the class, so in this process a record cannot interleave with
 * another read or update. A player with no entry starts at the default rating.
 */
package server;

import static server.ServerConstants.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** プレイヤー（名前とパスワードの組）ごとのレートを rate.txt に記録する。 */
public class Rate {

	public static synchronized double getRate(String name, String pass) throws IOException {
		return getRate(load(), name, pass);
	}

	/** イロレーティングで勝者と敗者のレートを動かし、ファイルに保存する。 */
	public static synchronized void record(String winnerName, String winnerPass, String loserName, String loserPass) throws IOException {
		Properties rates = load();
		double winnerRate = getRate(rates, winnerName, winnerPass);
		double loserRate = getRate(rates, loserName, loserPass);
		// 勝者の期待勝率。
		double expected = 1 / (1 + Math.pow(10, (loserRate - winnerRate) / 400));
		rates.setProperty(winnerName + " " + winnerPass, String.valueOf(winnerRate + 32 * (1 - expected)));
		rates.setProperty(loserName + " " + loserPass, String.valueOf(loserRate - 32 * (1 - expected)));
		// The whole map is rewritten, so entries for every other player are kept.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(SERVER_RATE_FILE), StandardCharsets.UTF_8)) {
			rates.store(writer, null);
		}
	}

	private static double getRate(Properties rates, String name, String pass) {
		return Double.parseDouble(rates.getProperty(name + " " + pass, SERVER_RATE_DEFAULT));
	}

	private static Properties load() throws IOException {
		Properties rates = new Properties();
		if (new File(SERVER_RATE_FILE).exists()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(SERVER_RATE_FILE), StandardCharsets.UTF_8)) {
				rates.load(reader);
			}
		}
		return rates;
	}
}
