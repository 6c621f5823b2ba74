-- The bundled database songsdata, made into assets/databases/songsdata by android-res.sh.
-- user_version is the app's DATABASE_VERSION, so SQLiteAssetHelper opens it without an upgrade.
-- Song links are placeholders on one host (http://localhost:8080): the setting to change for real songs.
PRAGMA user_version = 3;

CREATE TABLE Composers (
    ID INTEGER PRIMARY KEY,
    Name TEXT NOT NULL,
    Name_ara TEXT,
    Name_dan TEXT,
    Name_deu TEXT,
    Name_ell TEXT,
    Name_fin TEXT,
    Name_fra TEXT,
    Name_hrv TEXT,
    Name_ind TEXT,
    Name_ita TEXT,
    Name_jpn TEXT,
    Name_kor TEXT,
    Name_msa TEXT,
    Name_nld TEXT,
    Name_nor TEXT,
    Name_por TEXT,
    Name_rus TEXT,
    Name_spa TEXT,
    Name_srp TEXT,
    Name_tha TEXT,
    Name_tur TEXT,
    Name_vie TEXT,
    Name_zho TEXT,
    Details_en TEXT,
    Details_ar TEXT,
    Details_ca TEXT,
    Details_dk TEXT,
    Details_de TEXT,
    Details_el TEXT,
    Details_fi TEXT,
    Details_fr TEXT,
    Details_hr TEXT,
    Details_id TEXT,
    Details_it TEXT,
    Details_jp TEXT,
    Details_ko TEXT,
    Details_ms TEXT,
    Details_nl TEXT,
    Details_no TEXT,
    Details_pl TEXT,
    Details_pt TEXT,
    Details_ro TEXT,
    Details_ru TEXT,
    Details_es TEXT,
    Details_sr TEXT,
    Details_se TEXT,
    Details_th TEXT,
    Details_tr TEXT,
    Details_uk TEXT,
    Details_vi TEXT,
    Details_zh_CN TEXT,
    Details_zh_TW TEXT,
    Picture BLOB
);

CREATE TABLE Songs (
    ID INTEGER PRIMARY KEY,
    Composer_Id INTEGER NOT NULL,
    Name TEXT NOT NULL,
    Link TEXT NOT NULL,
    Location TEXT,
    Downloaded INTEGER NOT NULL DEFAULT 0,
    Favourite INTEGER NOT NULL DEFAULT 0,
    Multipart INTEGER NOT NULL DEFAULT 0,
    isPartof INTEGER NOT NULL DEFAULT -1,
    isPlaying INTEGER NOT NULL DEFAULT 0
);

-- Composer 1 has English and German texts; other languages are NULL and fall back to English.
INSERT INTO Composers (ID, Name, Name_deu, Details_en, Details_de, Picture) VALUES
    (1, 'First Composer', 'Erster Komponist', 'English details of the first composer.',
     'Deutsche Angaben zum ersten Komponisten.', X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000006E4944415478DAEDD7410E80200C44D1399827F174DE54F6064109AD1F3324ACFF5B41ABF3E3A3E500DB7E346F18A0171E856876F82D4491F1270845C77B0865C45B0865C5EF102C4074BC86E000B2E25784010618C001F825F46F8819481023196228458CE588C504B39AFD763B2E50EEA9CE6C78E1D80000000049454E44AE426082');
INSERT INTO Composers (ID, Name, Details_en, Picture) VALUES
    (2, 'Second Composer', 'English details of the second composer.', X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000006E4944415478DAEDD7410E80200C44D1399827F174DE54F6064109AD1F3324ACFF5B41ABF3E3A3E500DB7E346F18A0171E856876F82D4491F1270845C77B0865C45B0865C5EF102C4074BC86E000B2E25784010618C001F825F46F8819481023196228458CE588C504B39AFD763B2E50EEA9CE6C78E1D80000000049454E44AE426082');

INSERT INTO Songs (ID, Composer_Id, Name, Link, Location, Downloaded, Favourite, Multipart, isPartof, isPlaying) VALUES
    (1, 1, 'Sonata in C', 'http://localhost:8080/songs/1.mp3', NULL, 0, 0, 0, -1, 0),
    (2, 1, 'Minuet in G', 'http://localhost:8080/songs/2.mp3', NULL, 0, 0, 0, -1, 0),
    (3, 1, 'Serenade in D', 'http://localhost:8080/songs/3.mp3', NULL, 0, 0, 0, -1, 0),
    (4, 1, 'Symphony in A', 'http://localhost:8080/songs/4.mp3', NULL, 0, 0, 1, -1, 0),
    (5, 1, 'Symphony in A: I. Allegro', 'http://localhost:8080/songs/5.mp3', NULL, 0, 0, 0, 4, 0),
    (6, 1, 'Symphony in A: II. Andante', 'http://localhost:8080/songs/6.mp3', NULL, 0, 0, 0, 4, 0),
    (7, 2, 'Etude in E', 'http://localhost:8080/songs/7.mp3', NULL, 0, 0, 0, -1, 0);
