#!/usr/bin/env python3
"""Writes ptt-web.json, the data of the web site stand-in (stubs/server/stubs/web/PttWebServer.java).

A few hand-written posts, plus numbered posts so that Gossiping has three pages of 20.
Run from this folder: python3 make-ptt-web.py
"""
import json

T0 = 1704067200  # 2024-01-01 08:00 Taipei


def post(t, author, nick, title, body, comments=(), **kw):
    p = {"time": T0 + t, "author": author, "nick": nick, "title": title,
         "ip": "203.0.113.%d" % (t % 200 + 1), "body": body, "comments": [list(c) for c in comments]}
    p.update(kw)
    return p


gossip = [post(600 * i, "user%02d" % (i % 7), "路人%d" % i, "[問卦] 第%d個八卦" % i,
               ["這是第 %d 篇八卦。" % i, "", "大家怎麼看？"],
               [("推", "fan%02d" % j, "第%d樓" % j, "01/0%d 09:%02d" % (1 + i // 40, j)) for j in range(i % 12)])
          for i in range(1, 43)]
gossip.insert(5, post(3300, "troll", "巨魔", "[問卦] 這篇會被刪", ["沒內容"], deleted=True))
gossip.append(post(40000, "alice", "Alice", "Re: [新聞] 捷運延長線今天通車",
                   ["※ 引述《bob (Bob)》之銘言：", ": 捷運延長線今天正式通車", "",
                    "新聞網址 https://news.example/mrt/2024 有照片", "聯絡我：alice@mail.example 謝謝", "", "終於通車了"],
                   [("推", "carol", "恭喜", "01/01 19:10"), ("噓", "dave", "還是很擠", "01/01 19:12"),
                    ("→", "erin", "照片 https://img.example/a.jpg", "01/01 19:15"), ("推", "frank", "讚", "01/01 19:20")],
                   edited="01/01/2024 19:30:00"))

data = {
    "classes": [
        {"id": 1, "name": "分類看板", "title": "分類看板", "entries": ["cls:2", "cls:3", "cls:4"]},
        {"id": 2, "name": "綜合", "title": "◎綜合討論與職場", "entries": ["Gossiping", "cls:5"]},
        {"id": 3, "name": "生活娛樂館", "title": "◎生活、娛樂、心情", "entries": ["joke", "movie", "Food"]},
        {"id": 4, "name": "運動", "title": "◎各種運動", "entries": ["NBA", "Baseball", "MLB"]},
        {"id": 5, "name": "職場", "title": "◎股市與工作", "entries": ["Stock", "Tech_Job"]},
    ],
    "boards": [
        {"name": "Gossiping", "category": "綜合", "title": "◎[八卦] 不停放送的時事話題", "users": 8123,
         "over18": True, "posts": gossip},
        {"name": "joke", "category": "笑話", "title": "◎[笑話] 每天笑一笑", "users": 412, "posts": [
            post(100, "funny", "阿笑", "[笑話] 冷笑話一則", ["為什麼海是鹹的？", "因為魚在流汗。"],
                 [("推", "bob", "好冷", "01/01 08:10"), ("→", "carol", "笑了", "01/01 08:12")]),
            post(200, "funny", "阿笑", "[笑話] 第二則", ["有一天……", "沒有了。"]),
        ]},
        {"name": "movie", "category": "電影", "title": "◎[電影] 電影討論", "users": 900, "posts": [
            post(300, "cinema", "影迷", "[好雷] 年度最佳", ["劇情很好。"], [("推", "erin", "同意", "01/01 08:20")]),
        ]},
        {"name": "Food", "category": "美食", "title": "◎[美食] 吃吃喝喝", "users": 350, "posts": [
            post(400, "chef", "廚師", "[食記] 台北 牛肉麵", ["湯頭濃郁。"]),
        ]},
        {"name": "NBA", "category": "籃球", "title": "◎[NBA] 美國職籃", "users": 2300, "posts": [
            post(500, "hoop", "籃球迷", "[情報] 今日賽程", ["湖人 vs 勇士"]),
        ]},
        {"name": "Baseball", "category": "棒球", "title": "◎[棒球] 棒球討論", "users": 1500, "posts": [
            post(550, "homerun", "全壘打", "[討論] 中職開幕", ["三月開打。"]),
        ]},
        {"name": "MLB", "category": "美棒", "title": "◎[MLB] 美國職棒", "users": 640, "posts": [
            post(580, "pitcher", "投手", "[情報] 春訓開始", ["二月報到。"]),
        ]},
        {"name": "Stock", "category": "股市", "title": "◎[股市] 股票市場", "users": 3100, "posts": [
            post(650, "bull", "多頭", "[標的] 2330 多", ["看好。"], [("噓", "bear", "看空", "01/01 08:40")]),
        ]},
        {"name": "Tech_Job", "category": "科技業", "title": "◎[科技業] 科技人生", "users": 780, "posts": [
            post(700, "engineer", "工程師", "[請益] 轉職", ["該不該跳槽？"]),
        ]},
    ],
}

with open("ptt-web.json", "w", encoding="utf-8") as f:
    json.dump(data, f, ensure_ascii=False, indent=1)
    f.write("\n")
