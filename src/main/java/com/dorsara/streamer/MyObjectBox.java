/*
 * Builds the object database model for four entity types and hands it to a store builder. getModel
 * first records the last-used entity, index and relation ids. Each buildEntity method then
 * declares one entity's id and properties, and builder passes the encoded model plus each entity's
 * info object to a BoxStoreBuilder. Each entity and property is given a pair of a small local id
 * and a long id.
 */
package com.dorsara.streamer;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/** Model holding all information of used schema entities used to initialize the BoxStore. */
public class MyObjectBox {

  /**
   * Callers get a builder they can configure further; the model bytes are built anew on each call.
   */
  public static BoxStoreBuilder builder() {
      BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // The four registrations here correspond by name to the four entities declared in
        // getModel.
        builder.entity(Connection_.__INSTANCE);
        builder.entity(ImageLayerConfig_.__INSTANCE);
        builder.entity(IncomingConnection_.__INSTANCE);
        builder.entity(WebLayerConfig_.__INSTANCE);

    return builder;
  }

  private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();

      // Entity local ids in use run from 1 to 4, and the highest, 4, is recorded here with the
      // same long id as WebLayerConfig.
      modelBuilder.lastEntityId(4, 8559543064585671348L);
      // Both are zero and no entity in this model declares an index or a relation.
      modelBuilder.lastIndexId(0, 0L);
      modelBuilder.lastRelationId(0, 0L);

      // Entities are declared in alphabetical order of name, not in order of their local ids (1,
      // 3, 2, 4).
      buildEntityConnection(modelBuilder);
      buildEntityImageLayerConfig(modelBuilder);
      buildEntityIncomingConnection(modelBuilder);
      buildEntityWebLayerConfig(modelBuilder);
      // Encodes the whole model to bytes after each buildEntity call has closed its entity with
      // entityDone.
      return modelBuilder.build();
  }

  /**
   * Declares Connection with local id 1 and twenty properties whose ids run from 1 to 20 with no
   * gaps.
   */
  private static void buildEntityConnection(ModelBuilder modelBuilder) {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Connection");
      // lastPropertyId repeats both ids of the highest-numbered property, here preview with 20.
      entityBuilder.id(1, 7954885830087476369L).lastPropertyId(20, 4251409047697132414L);
      entityBuilder.flags(1);
      // Only the id property gets flags, and every entity follows this same pattern for its id.
      entityBuilder.property("id", 6).id(1, 2361487385399421665L).flags(1);
      entityBuilder.property("name", 9).id(2, 4572806561180650306L);
      entityBuilder.property("url", 9).id(3, 8386780568309015362L);
      entityBuilder.property("mode", 5).id(4, 1496129950917063305L);
      entityBuilder.property("active", 1).id(5, 2586440858565738744L);
      entityBuilder.property("username", 9).id(6, 3098040394108513054L);
      entityBuilder.property("password", 9).id(7, 7077264584253588814L);
      entityBuilder.property("auth", 5).id(8, 4004646357495859939L);
      entityBuilder.property("passphrase", 9).id(9, 7182797628971617632L);
      entityBuilder.property("pbkeylen", 5).id(10, 7869770654119326465L);
      entityBuilder.property("latency", 5).id(11, 3232140282434573789L);
      entityBuilder.property("maxbw", 5).id(12, 5408498777172278654L);
      entityBuilder.property("streamid", 9).id(13, 7341199888318604397L);
      entityBuilder.property("srtMode", 5).id(14, 894538337948599104L);
      // Property ids follow no listing order: retransmitalgo has 16 and is declared before
      // ristProfile with 15.
      entityBuilder.property("retransmitalgo", 5).id(16, 5345907833512645711L);
      entityBuilder.property("ristProfile", 5).id(15, 1262519826935205513L);
      entityBuilder.property("discovery", 9).id(17, 2151843518427009887L);
      entityBuilder.property("json", 9).id(18, 8798524820538542970L);
      entityBuilder.property("metadata", 9).id(19, 6627877381817344395L);
      entityBuilder.property("preview", 1).id(20, 4251409047697132414L);
      entityBuilder.entityDone();
  }

  /**
   * ImageLayerConfig has local id 3 and thirteen properties with ids 1 to 13. type holds the
   * highest id, 13, so lastPropertyId repeats its pair.
   */
  private static void buildEntityImageLayerConfig(ModelBuilder modelBuilder) {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ImageLayerConfig");
      entityBuilder.id(3, 5472301419566758316L).lastPropertyId(13, 7836242756352611261L);
      entityBuilder.flags(1);
      entityBuilder.property("id", 6).id(1, 865971076932615208L).flags(1);
      entityBuilder.property("name", 9).id(2, 4475498983906710098L);
      entityBuilder.property("type", 5).id(13, 7836242756352611261L);
      entityBuilder.property("url", 9).id(3, 6323608920827321266L);
      entityBuilder.property("cacheUrl", 9).id(9, 5929895738923563223L);
      entityBuilder.property("active", 1).id(4, 259464350584371318L);
      entityBuilder.property("zIndex", 5).id(5, 929831995216854273L);
      entityBuilder.property("displaySize", 7).id(6, 2532435410604372191L);
      entityBuilder.property("displayPosX", 7).id(7, 7592931374902010435L);
      entityBuilder.property("displayPosY", 7).id(8, 542824748868652013L);
      entityBuilder.property("httpEtag", 9).id(10, 387188452372853980L);
      entityBuilder.property("httpLastModified", 9).id(11, 1255511416913178427L);
      entityBuilder.property("updateInterval", 5).id(12, 6328709684074324621L);
      entityBuilder.entityDone();
  }

  /**
   * IncomingConnection has local id 2 and the same property names as Connection plus buffering, 21
   * in all with ids 1 to 21. Every long id is its own.
   */
  private static void buildEntityIncomingConnection(ModelBuilder modelBuilder) {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("IncomingConnection");
      entityBuilder.id(2, 162701690512753232L).lastPropertyId(21, 2398798631287937907L);
      entityBuilder.flags(1);
      entityBuilder.property("id", 6).id(1, 9018883887870333216L).flags(1);
      entityBuilder.property("name", 9).id(2, 3061601378704619960L);
      entityBuilder.property("url", 9).id(3, 8745847464726315118L);
      entityBuilder.property("mode", 5).id(4, 6536544988259032660L);
      entityBuilder.property("active", 1).id(5, 546798627831783551L);
      entityBuilder.property("username", 9).id(6, 39085109316548987L);
      entityBuilder.property("password", 9).id(7, 2053697452743922130L);
      entityBuilder.property("auth", 5).id(8, 483712271375237113L);
      entityBuilder.property("passphrase", 9).id(9, 6169653603648259838L);
      entityBuilder.property("pbkeylen", 5).id(10, 6112152212435132624L);
      entityBuilder.property("latency", 5).id(11, 7438662126015475188L);
      entityBuilder.property("maxbw", 5).id(12, 4586432143857491501L);
      entityBuilder.property("streamid", 9).id(13, 1412628077007285936L);
      entityBuilder.property("srtMode", 5).id(14, 3287916423689040954L);
      entityBuilder.property("retransmitalgo", 5).id(17, 3612046983408825727L);
      entityBuilder.property("ristProfile", 5).id(15, 7464442024024484655L);
      entityBuilder.property("discovery", 9).id(18, 3282535724270280265L);
      entityBuilder.property("json", 9).id(19, 7517876853598867643L);
      entityBuilder.property("metadata", 9).id(20, 1027052796635694924L);
      entityBuilder.property("preview", 1).id(21, 2398798631287937907L);
      // buffering is declared last but holds id 16. As a result, retransmitalgo through preview
      // each carry an id one higher than in Connection, for example preview 21 against 20.
      entityBuilder.property("buffering", 5).id(16, 2601375183489298504L);
      entityBuilder.entityDone();
  }

  /**
   * WebLayerConfig has local id 4 and shares its first thirteen property names with
   * ImageLayerConfig, adding width, height, customCss, scaleInPercent and drawOn for eighteen in
   * all.
   */
  private static void buildEntityWebLayerConfig(ModelBuilder modelBuilder) {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("WebLayerConfig");
      // lastPropertyId is 22, while the highest id listed is 19 (drawOn) and 17, 20 and 21 are
      // absent. The recorded last id therefore need not belong to a declared property.
      entityBuilder.id(4, 8559543064585671348L).lastPropertyId(22, 5275065120401496850L);
      entityBuilder.flags(1);
      entityBuilder.property("id", 6).id(1, 3318896273145847395L).flags(1);
      entityBuilder.property("name", 9).id(2, 5131335842591700913L);
      entityBuilder.property("type", 5).id(15, 4664715808375248836L);
      entityBuilder.property("url", 9).id(3, 555398499810206549L);
      entityBuilder.property("cacheUrl", 9).id(10, 7917569470375728019L);
      entityBuilder.property("active", 1).id(4, 2935238100526344094L);
      entityBuilder.property("zIndex", 5).id(11, 2442911726061788458L);
      entityBuilder.property("displaySize", 7).id(7, 4479034076295883647L);
      entityBuilder.property("displayPosX", 7).id(8, 4049958245480867504L);
      entityBuilder.property("displayPosY", 7).id(9, 5561817298220503090L);
      entityBuilder.property("httpEtag", 9).id(12, 635521573420638646L);
      entityBuilder.property("httpLastModified", 9).id(13, 1012383251659534858L);
      entityBuilder.property("updateInterval", 5).id(14, 670271787811240787L);
      entityBuilder.property("width", 5).id(5, 4522950597777372659L);
      entityBuilder.property("height", 5).id(6, 7701456171476827825L);
      entityBuilder.property("customCss", 9).id(16, 6909408320928224893L);
      entityBuilder.property("scaleInPercent", 5).id(18, 6411322828241804999L);
      entityBuilder.property("drawOn", 5).id(19, 7034766968273731733L);
      entityBuilder.entityDone();
  }
}
