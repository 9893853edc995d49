/*
 * Creates the sys_chips table, keyed by chipcode, and seeds it with a fixed list of codes. ddl()
 * returns both statements, table first. run() executes them together only when the supplied table
 * map has no sys_chips entry, so an existing table is left untouched and gets no rows from here.
 * Both statements tolerate reruns: the create is skipped if the table exists, and duplicate codes
 * are ignored.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230206a_CreateTable_SysChips : IPatchRunner {

    /**
     * The chipcode primary key is what lets the seed insert's IGNORE skip codes that are already
     * present.
     */
    private val sqlCreateTable = "create table if not exists sys_chips(chipcode varchar(40) not null primary key) comment 'AGV授权序列号'"
    /**
     * One multi-row insert of 50 codes; the newlines are only SQL whitespace. A code added here
     * never reaches databases whose sys_chips already exists, because run() skips both statements
     * for them.
     */
    private val sqlInitialData = "insert ignore into sys_chips(chipcode) values\n " +
            "('2942ae80b9c830a08232a1bd689470ab6f00e83b')\n" +
            ", ('f9e6f6b89351cae0ca98152780fb54aae0140bbb')\n" +
            ", ('4fe27c1c56951e1de9714e2237cfb7416c0a077b')\n" +
            ", ('0287892cfcbb2056db782d3c600523119303d9a0')\n" +
            ", ('aadd1dbe33e271eb60ad2ef7644364e014f38225')\n" +
            ", ('1561c5e8d10e364cfd6f76138924f9415fe6239c')\n" +
            ", ('1908c42868150c0833dc15f9f3a9e554c5f02dfd')\n" +
            ", ('6e8672281340cc45181aa938fca34565484acf31')\n" +
            ", ('e813dda0ab8f14798be86bafde8d9d76ffa74197')\n" +
            ", ('93ee71bc6b99b5a278e94f99425aafa6928f40e8')\n" +
            ", ('ad5b4a035217dc74f4cda918cecd04767844bae2')\n" +
            ", ('c69c0ddaa00ad34c93c0ab311ddbf2ea2f325c22')\n" +
            ", ('d7412115f21ecf1e44eeab8a943cf165cb602628')\n" +
            ", ('0a5a86a58f3d2e586a9e0ef010de0a3e22bb79ab')\n" +
            ", ('c19359e8302f1214238ed3f1e171798a123634b9')\n" +
            ", ('194eca9467344da031f74c7ed9ee5e53b950dfea')\n" +
            ", ('04e6265373431fb910f19563f03faf6132088698')\n" +
            ", ('8863f542ba5855cea54aa9234dcc6a39a7d4dbec')\n" +
            ", ('346c9e816495362727d41de5fd44aaabb8bb3ab3')\n" +
            ", ('3d750787f6ccf92e4e8010e52899c96793c1d468')\n" +
            ", ('af0cd798eeda62bfd976b78c88a122e472205fb5')\n" +
            ", ('8ca581a71cd294e16d64571db569c20fb012cf83')\n" +
            ", ('dc9b5a95e3edfc91157f3ca3a066d151f654804c')\n" +
            ", ('9a816c3ea3d08f5ce6b8dbf4c071af2b805b20d3')\n" +
            ", ('022b97577c2d464dfd42dc632e80c683557d5c7c')\n" +
            ", ('126745469e748c33081c22ef12e47f91d6957d0b')\n" +
            ", ('30cf1ba42d44192eeef1206a91066c0a273243ab')\n" +
            ", ('24796742fdb1845179ad257094422510494928af')\n" +
            ", ('20f363c4fcf62d7584a1bbb8212b3e156da65229')\n" +
            ", ('cdd7d3a0aaf6836cf2ba820a1eef83dba12b04c6')\n" +
            ", ('1b47cd5ccef68ff50e1bbe6155ed40f7c8f07d9d')\n" +
            ", ('f961beef692f13892ee61376b86d1b8f7cba1af8')\n" +
            ", ('639161f6f436022b8e9cda5defab6fba0abaf3f2')\n" +
            ", ('4f7d9af620b1ea0a55a4c7d9a7df1d559fdda557')\n" +
            ", ('a971aff5ba6338de8d41abd1e66fa97247f0ef05')\n" +
            ", ('8810f8cf67dfafacb7dd15cd9b8511cd8e577983')\n" +
            ", ('eb2e39cf1579ff9d429c41175ba01fb864ed0d28')\n" +
            ", ('6a0283eb281000def8490cc4c150ce5a59021eb4')\n" +
            ", ('4e173c7639d8bbdc58abdf51c67e908e070d37d3')\n" +
            ", ('b72d39f9ca9e3cb61bc839ec73b458f4f42fcf2d')\n" +
            ", ('4ef615e86f5a680dcd969e7e395c7f4017ebeb90')\n" +
            ", ('c2b0047f62dd1d4301c0265ae126894e5079db91')\n" +
            ", ('e6181b478c5528b2e15180b9180449628b22a73e')\n" +
            ", ('596179166ae439eee6701cd299dc00d19cf6ea2f')\n" +
            ", ('b7247bf19c65b07d59e08ee237f1ba81a5a2dfd5')\n" +
            ", ('e5a22e87db3fd7d2b45a5f3887d2697d7d6c2437')\n" +
            ", ('b2028009a69c8a96c46df2a55bb420ad70644ea7')\n" +
            ", ('d0e03741f4f002d90875b752f8a43bc904c8ac37')\n" +
            ", ('05091dde7fe9416726c56117a473f4bc67bcaeb5')\n" +
            ", ('2c98bbe4a2da9d16b16532f9ea06b7935ac5c43c')"

    override fun ddl(): List<String> {
        // Order matters, because the insert needs the table that the first statement creates.
        return listOf(sqlCreateTable, sqlInitialData)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // This is a plain key lookup, so the map must use the exact lowercase name; rows deleted
        // from an existing table are not restored.
        if (!tables.containsKey("sys_chips")) {
            // batchUpdate sends both statements as one JDBC batch, in the order given.
            jdbc.batchUpdate(sqlCreateTable, sqlInitialData)
        }
    }
}
